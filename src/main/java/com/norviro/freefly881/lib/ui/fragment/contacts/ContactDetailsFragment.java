/*
 * Shows one contact's details and lets the user change its avatar, displayed name and favourite
 * flag, and add, delete, block or unblock it through the REST service. The arguments pick one of
 * three modes: a new contact parcelled from a server result, a stored row in the contacts table,
 * or a row in the not-added table. The mode flags then decide which menu items show, whether the
 * name can be edited and which table an avatar change updates. Each server action starts
 * RestAPIService with this fragment as its result receiver, freezes the screen orientation and
 * shows a progress dialog. onReceiveResult then mirrors a success into the local tables, restores
 * the orientation and leaves the screen. Block and unblock change the local black list at once,
 * without waiting for the server's answer.
 */
package com.norviro.freefly881.lib.ui.fragment.contacts;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Contact;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.blacklist.AddContactToBlackListRequest;
import com.norviro.freefly881.lib.net.requests.blacklist.RemoveContactFromBlackListRequest;
import com.norviro.freefly881.lib.net.requests.contacts.AddContactsRequest;
import com.norviro.freefly881.lib.net.requests.contacts.DeleteContactRequest;
import com.norviro.freefly881.lib.sqlite.BlackListContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.ui.widget.AvatarDialog;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactDetailsFragment extends Fragment implements RestAPIResultReceiver.Receiver {
    /**
     * Plain labels that fillProfile fills once from thisContact; nothing rewrites them later.
     */
    private TextView name, number, phone, country, state, city, email, link, website,
            occupation, company, aboutMe, status;
    /**
     * Enabled only for stored contacts; onDestroyView compares its text with profileDisplayedName
     * to decide whether to save it.
     */
    private EditText displayName;
    private RoundImageLayout avatar;
    private ActionBar mActionBar;
    /**
     * The _id of the row in the contacts table, or in the not-added table when isContactNotAdded
     * is set; it stays 0 for a new contact, which has no row.
     */
    private long thisContactId;
    private Contact thisContact;
    /**
     * need2Recycle is set only when fillProfile loaded an image URI into the avatar, so that
     * onDestroyView recycles that bitmap.
     */
    private boolean isNewContact, isContactNotAdded, need2Recycle;
    private ContentResolver mContentResolver;
    private Profile profile;
    /**
     * Written as the userId of contact rows inserted after a successful add.
     */
    private int profileId;
    /**
     * The displayed name as last saved; it is the baseline onDestroyView compares against and the
     * source of the avatar initials.
     */
    private String profileDisplayedName;
    /**
     * Assigned in onCreateOptionsMenu and used by blockAllMenuButtons and unBlockAllMenuButtons,
     * so they are null until the menu has been built.
     */
    private MenuItem blockItem, deleteItem, addItem;
    private RestAPIResultReceiver mReceiver;
    /**
     * These two flags tell onReceiveResult which local write follows a finished request; block and
     * unblock set neither, and only an error clears them.
     */
    private boolean isAddContactRequestStart = false;
    private boolean isDellContactRequestStart = false;
    /**
     * Shown by onOptionsItemSelected before every server action and dismissed by addContact or
     * onReceiveResult, which assume it exists.
     */
    private ProgressDialog progress;
    /**
     * Camera output on external storage; the crop step reads it back and it is deleted once the
     * cropped bitmap has been saved.
     */
    private File fileFromPhoto;
    /**
     * The orientation requested before freezeOrientation ran; -1 is
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, which is what gets restored if nothing was
     * frozen.
     */
    private int defScreenOrientation = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, loads thisContact from the arguments, then binds the widgets. initUi
        // must run before fillProfile because fillProfile writes into the widgets initUi looks up.
        View view = inflater.inflate(R.layout.activity_contact_details, container, false);

        mContentResolver = getActivity().getContentResolver();
        profile = FreeFlyApplication.getInstance().getProfile();
        profileId = profile.getId();

        // With no arguments, or with none of the contact keys, thisContact stays null and
        // fillProfile leaves every view empty.
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("ff_is_contact_not_added")) {
                isContactNotAdded = extras.getBoolean("ff_is_contact_not_added");
            }

            // Stored and new contacts both take this branch; a new contact's data comes from the
            // parcel, and a stored one's comes from the contacts table.
            if (!isContactNotAdded) {
                if (extras.containsKey("ff_extra_contact_id")
                        || extras.containsKey("ff_extra_contact")) {
                    // A new contact is converted from the parcelled server result and gets no row
                    // and no id, so thisContactId keeps its default of 0.
                    isNewContact = extras.getBoolean("ff_is_new_contact");
                    if (isNewContact) {
                        thisContact = new Contact((com.norviro.freefly881.lib.data.gson.results.Contact) extras.getParcelable("ff_extra_contact"));
                    } else {
                        thisContactId = extras.getLong("ff_extra_contact_id");

                        ContentResolver resolver = getActivity().getContentResolver();
                        // The columns of the stored contact's row that the Contact cursor
                        // constructor receives.
                        String[] projection = new String[]{ "firstName",
                                "lastName",
                                "displayed_name",
                                "number",
                                "aboutMe",
                                "mobilePhone",
                                "link",
                                "website",
                                "occupation",
                                "email",
                                "country_id",
                                "state",
                                "city",
                                "isFavorite",
                                "serverId",
                                "avatarPath",
                                "sign",
                                "company" };

                        Cursor c = resolver.query(ContactsProvider.URI,
                                projection,
                                "_id=?",
                                new String[]{ Long.toString(thisContactId) },
                                null);
                        // Moves to the single row matching the _id before the constructor reads
                        // it.
                        c.moveToFirst();

                        thisContact = new Contact(c);
                    }
                }
            } else {
                if (extras.containsKey("ff_extra_contact_id")) {
                    thisContactId = extras.getLong("ff_extra_contact_id");

                    // The not-added table uses prefixed names for most columns but shares the
                    // plain website, occupation, state and city names; the row is read through
                    // Contact's two-argument constructor.
                    String[] projection = new String[]{ "notAddedFirstName",
                            "notAddedLastName",
                            "notAddedNumber",
                            "notAddedAboutMe",
                            "notAddedMobilePhone",
                            "notAddedLink",
                            "website",
                            "occupation",
                            "notAddedEmail",
                            "notAddedServerId",
                            "notAddedAvatarPath",
                            "notAddedCountryId",
                            "state",
                            "city",
                            "notAddedCompany" };

                    Cursor c = mContentResolver.query(NotAddedContactsProvider.URI,
                            projection,
                            "_id=?",
                            new String[]{ Long.toString(thisContactId) },
                            null);
                    c.moveToFirst();

                    thisContact = new Contact(c, true);
                }
            }
        }

        initUi(view);
        fillProfile();

        return view;
    }

    private void initUi(View view) {
        // Looks up every widget fillProfile and the listeners use; the ids come from the
        // activity_contact_details layout.
        avatar = (RoundImageLayout) view.findViewById(R.id.contactImageIv);
        name = (TextView) view.findViewById(R.id.contactNameTv);
        number = (TextView) view.findViewById(R.id.contactNumberTv);
        phone = (TextView) view.findViewById(R.id.contactPhoneTv);
        country = (TextView) view.findViewById(R.id.contactCountryTv);
        state = (TextView) view.findViewById(R.id.contactStateTv);
        city = (TextView) view.findViewById(R.id.contactCityTv);
        email = (TextView) view.findViewById(R.id.contactEmailTv);
        link = (TextView) view.findViewById(R.id.contactLinkTv);
        website = (TextView) view.findViewById(R.id.contactWebsiteTv);
        occupation = (TextView) view.findViewById(R.id.contactOccupationTv);
        displayName = (EditText) view.findViewById(R.id.contactDisplayNameEt);
        company = (TextView) view.findViewById(R.id.contactCompanyTv);
        aboutMe = (TextView) view.findViewById(R.id.aboutMeTv);
        status = (TextView) view.findViewById(R.id.contactStatusTv);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New contacts have no local row whose avatarPath could be updated, so the photo
                // dialog is offered only for stored and not-added ones.
                if (!isNewContact) {
                    showAvatarDialog();
                }
            }
        });

        number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the number places a call to it through the application's SIP service.
                FreeFlyApplication.getInstance().getSipService().call(thisContact.getNumber());
            }
        });

        // Only stored contacts can have their displayed name edited; new and not-added contacts
        // have no displayed_name column of their own. The new value is saved in onDestroyView.
        if (!isNewContact && !isContactNotAdded) {
            // The field is enabled only here, so any other contact's displayed name cannot be
            // changed.
            displayName.setEnabled(true);
        }
    }

    private void showAvatarDialog() {
        // Offers three avatar sources: the camera, the gallery, or a reset to the stub image.
        AvatarDialog dialog = new AvatarDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.change_photo_dialog_title));
        dialog.setOnPhotoSrcChooseListener(new AvatarDialog.OnPhotoSrcChooseListener() {
            @Override
            public void onPhotoSrcChoose(AvatarDialog.PhotoSrc photoSrc) {
                switch (photoSrc) {
                    case TAKE_PHOTO:
                        // Request code 0. The camera writes the full image to a timestamped file
                        // on external storage, and onActivityResult then passes that file to a
                        // crop activity.
                        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        fileFromPhoto = new File(Environment.getExternalStorageDirectory(),
                                "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileFromPhoto));
                        takePicture.putExtra("outputX", 300);
                        takePicture.putExtra("outputY", 300);
                        takePicture.putExtra("scale", true);
                        takePicture.putExtra("return-data", true);
                        startActivityForResult(takePicture, 0);
                        break;
                    case CHOOSE_FROM_GALLERY:
                        // Request code 2; the picked image's URI comes back in the result and is
                        // handed to the crop activity.
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickPhoto.setType("image/*");
                        pickPhoto.putExtra("return-data", true);
                        startActivityForResult(pickPhoto, 2);
                        break;
                    case RESET_TO_DEFAULT:
                        resetPhotoToDefault();
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        DeveloperUtils.michaelLog(0);
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        DeveloperUtils.michaelLog(1);

        if (resultCode == Activity.RESULT_OK) {
            // The avatar path is the cache directory string with the contact number appended
            // directly, for example the number 12345 gives that string plus "12345". fillProfile
            // and onReceiveResult build the same path.
            final File newFile = new File(FreeFlyApplication.getInstance().getCacheDirString() + thisContact.getNumber());

            switch(requestCode) {
                case 0:
                    Intent intent = new Intent("com.android.camera.action.CROP"); // КРОП
                    intent.setType("image/*");
                    // Only the camera path needs this lookup. The gallery path below hands its
                    // crop intent to the system directly.
                    List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                    int size = list.size();
                    if (size == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.can_not_find_image_crop_app),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // use the first app that can crop images
                        ResolveInfo res = list.get(0);
                        Intent cropIntent = new Intent();
                        // Targets the first matching crop activity explicitly and feeds it the
                        // camera file.
                        cropIntent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
                        Uri uri = Uri.fromFile(fileFromPhoto);
                        cropIntent.setData(uri);
                        cropIntent.putExtra("outputX", 300);
                        cropIntent.putExtra("outputY", 300);
                        cropIntent.putExtra("scale", true);
                        cropIntent.putExtra("return-data", true);
                        startActivityForResult(cropIntent, 1);
                    }
                    break;
                case 1:
                    DeveloperUtils.michaelLog(2);
                    // The crop activity returns the bitmap in the "data" extra; without extras
                    // nothing is saved and the camera file is kept.
                    Bundle extras = imageReturnedIntent.getExtras();
                    if (extras != null) {
                        DeveloperUtils.michaelLog(3);
                        final Bitmap photo = extras.getParcelable("data");
                        avatar.getImageView().setImageBitmap(photo);
                        avatar.updateAvatar();
                        DeveloperUtils.michaelLog(4);

                        try {
                            // Writes the bitmap to the avatar file, then drops that file URI from
                            // the image loader's memory cache so a cached copy of an older avatar
                            // with the same URI is not shown.
                            Util.copyBitmapToFile(photo, newFile);
                            final String url = Uri.fromFile(newFile).toString();
                            MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
                            DeveloperUtils.michaelLog(5);
                            DeveloperUtils.michaelLog("Saved - " + newFile);

                            // A not-added contact's id is that of its row in the not-added table.
                            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                            // Updates the avatar path column of the row in whichever table this
                            // contact lives in.
                            final Uri updateUri = (isContactNotAdded ? NotAddedContactsProvider.URI : ContactsProvider.URI).buildUpon().appendPath(Long.toString(thisContactId)).build();
                            batch.add(ContentProviderOperation.newUpdate(updateUri)
                                    .withValue(isContactNotAdded ? "notAddedAvatarPath" : "avatarPath", FreeFlyApplication.getInstance().getCacheDirString() + thisContact.getNumber())
                                    .build());
                            mContentResolver.applyBatch("com.norviro.freefly881", batch);
                        } catch (IOException ioe) {
                            DeveloperUtils.michaelLog("Can't write file, more - ioe: " + ioe);
                        } catch (RemoteException | OperationApplicationException e) {
                            DeveloperUtils.michaelLog("Can't update db, more - e: " + e);
                        }

                        // Removes the camera temp file; on the gallery path it is null unless a
                        // camera attempt earlier in this view's life set it.
                        if ((fileFromPhoto != null) && (fileFromPhoto.exists()))
                            fileFromPhoto.delete();
                    }
                    break;
                case 2:
                    // Crops the picked image to a square (aspect 1:1) with a 300 by 300 output,
                    // returned under request code 1.
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    //indicate image type and Uri
                    cropIntent.setDataAndType(imageReturnedIntent.getData(), "image/*");
                    //set crop properties
                    cropIntent.putExtra("crop", "true");
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    //indicate output X and Y
                    cropIntent.putExtra("outputX", 300);
                    cropIntent.putExtra("outputY", 300);
                    //retrieve data on return
                    cropIntent.putExtra("return-data", true);
                    //start the activity - we handle returning in onActivityResult
                    startActivityForResult(cropIntent, 1);
                    break;
            }
        }
    }

    private void resetPhotoToDefault() {
        // Deletes the cached avatar file named by the contact number, clears the row's avatar
        // path, and only then shows the stub drawable.
        File originalPhotoFile = new File(FreeFlyApplication.getInstance().getCacheDirString(), thisContact.getNumber());
        if (originalPhotoFile.exists())
            originalPhotoFile.delete();

        try {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            final Uri updateUri = (isContactNotAdded ? NotAddedContactsProvider.URI : ContactsProvider.URI).buildUpon().appendPath(Long.toString(thisContactId)).build();
            batch.add(ContentProviderOperation.newUpdate(updateUri)
                    .withValue(isContactNotAdded ? "notAddedAvatarPath" : "avatarPath", null)
                    .build());
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
            // Reached only when the batch succeeded; on failure the old image stays on screen even
            // though its file is already deleted.
            Bitmap template = BitmapFactory.decodeResource(getResources(), R.drawable.contact_image_stub);
            avatar.getImageView().setImageBitmap(template);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    private void fillProfile() {
        // Copies every field of thisContact into the views; a null contact leaves the views as the
        // layout defines them.
        if (thisContact != null) {
            name.setText(thisContact.getName());
            String numberStr = thisContact.getNumber();
            number.setText(numberStr);

            String mobilePhoneString = thisContact.getMobilePhone();
            // In a Chinese locale, a value containing "hidden" is replaced by the localized hidden
            // label; the phone keeps its "+" prefix either way.
            if ((!TextUtils.isEmpty(mobilePhoneString))
                    && (mobilePhoneString.contains("hidden"))
                    && (Util.isChinese())) {
                phone.setText("+" + getString(R.string.hidden));
            } else {
                phone.setText("+" + thisContact.getMobilePhone());
            }
            if (thisContact.getCountry() != null)
                country.setText(getCountryNameById(Integer.valueOf(thisContact.getCountry())));
            state.setText(thisContact.getState());
            city.setText(thisContact.getCity());

            String emailString = thisContact.getEmail();
            if ((!TextUtils.isEmpty(emailString))
                    && (emailString.contains("hidden"))
                    && (Util.isChinese())) {
                email.setText(getString(R.string.hidden));
            } else {
                email.setText(thisContact.getEmail());
            }
            link.setText(thisContact.getLink());
            website.setText(thisContact.getWebsite());
            occupation.setText(thisContact.getOccupation());
            // Becomes the baseline onDestroyView compares the edited name against.
            profileDisplayedName = thisContact.getDisplayedName();
            displayName.setText(profileDisplayedName);
            company.setText(thisContact.getCompany());
            aboutMe.setText(thisContact.getAboutMe());
            status.setText(thisContact.getSign());

            // Avatar source, in order: the avatar file in the application cache, then a file with
            // the same number under CACHE_DIR, then the contact's own photo URI.
            Uri imageUri;
            final File file = new File(FreeFlyApplication.getInstance().getCacheDirString() + numberStr);
            if (file.exists()) {
                imageUri = Uri.fromFile(file);
            } else {
                File cacheFile = new File(FreeFlyApplication.CACHE_DIR + numberStr);
                if (cacheFile.exists()) {
                    imageUri = Uri.fromFile(cacheFile);
                } else {
                    imageUri = thisContact.getPhoto();
                }
            }
            if (imageUri != null) {
                avatar.getImageView().setImageURI(imageUri);
                // Only an image loaded here is recycled in onDestroyView; the stub from the layout
                // is left alone.
                need2Recycle = true;
            }

            // The initials shown over the avatar come from the displayed name and are drawn at
            // 50sp.
            avatar.setText(Util.getAvatarNameByName(profileDisplayedName, false));
            avatar.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        }
    }

    private void addContact() {
        // Skips the server when the number is already in the local database: it shows a toast and
        // undoes the menu lock and progress dialog that onOptionsItemSelected set up.
        String[] numbers = new String[]{ thisContact.getNumber() };
        if (!Util.isNumberInDB(getActivity(), numbers[0])) {
            mReceiver = new RestAPIResultReceiver(new Handler());
            mReceiver.setReceiver(this);
            Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("request", new AddContactsRequest(numbers));
            // Tells onReceiveResult to insert the contact locally once the server confirms the
            // add.
            isAddContactRequestStart = true;
            freezeOrientation();
            getActivity().startService(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.this_number_is_already_in_list), Toast.LENGTH_SHORT).show();
            unBlockAllMenuButtons();
            progress.dismiss();
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case RestAPIService.STATUS_RUNNING:
                DeveloperUtils.michaelLog("onReceiveResult STATUS_RUNNING");
                break;
            case RestAPIService.STATUS_FINISHED:
                unBlockAllMenuButtons();
                progress.dismiss();
                DeveloperUtils.michaelLog("onReceiveResult STATUS_FINISHED");
                // The application context shows the toast even when the screen is already gone.
                Toast.makeText(FreeFlyApplication.getInstance(), R.string.done,
                        Toast.LENGTH_LONG).show();
                // Block and unblock set neither flag, since their local black-list change was
                // already made when the request started.
                if (isAddContactRequestStart) {
                    saveContactToDB();
                }
                if (isDellContactRequestStart) {
                    deleteContactFromDB();

                    // A deleted contact's cached avatar file is removed along with its row.
                    final File avatarFile = new File(FreeFlyApplication.getInstance()
                            .getCacheDirString() + thisContact.getNumber());
                    if (avatarFile.exists()) {
                        avatarFile.delete();
                    }
                }
                SyncUtil.startSyncContacts();
                Activity activity = getActivity();
                if (activity != null) {
                    // Restores the orientation saved by freezeOrientation before leaving the
                    // screen.
                    activity.setRequestedOrientation(defScreenOrientation);
                    activity.onBackPressed();
                }
                break;
            case RestAPIService.STATUS_ERROR:
                unBlockAllMenuButtons();
                progress.dismiss();
                DeveloperUtils.michaelLog("onReceiveResult STATUS_ERROR");
                Toast.makeText(FreeFlyApplication.getInstance(), R.string.error,
                        Toast.LENGTH_LONG).show();
                isAddContactRequestStart = false;
                isDellContactRequestStart = false;
                // As in the finished case, the activity can already be gone.
                Activity errorActivity = getActivity();
                if (errorActivity != null) {
                    errorActivity.setRequestedOrientation(defScreenOrientation);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items follow the mode. Not-added contacts show add and block and hide favourite and
        // delete. Stored contacts show block, favourite and delete and hide add. New contacts show
        // block and keep the menu resource's defaults for the rest.
        inflater.inflate(R.menu.contact_details, menu);

        blockItem = menu.findItem(R.id.action_block);
        deleteItem = menu.findItem(R.id.action_delete);
        addItem = menu.findItem(R.id.action_add);
        MenuItem addToFavorites = menu.findItem(R.id.action_add_to_favorite);

        if (!isContactNotAdded) {
            blockItem.setVisible(true);
            // The unlock icon appears when the number is already blocked, so the icon shows what a
            // tap will do.
            blockItem.setIcon((isSuchNumberAlreadyBlocked(thisContact.getNumber())) ? R.drawable.ic_lock_unlock : android.R.drawable.ic_lock_lock);

            if (!isNewContact) {
                addItem.setVisible(false);
                addToFavorites.setVisible(true);
                deleteItem.setVisible(true);

                // The favourite icon reflects the current flag; changeFavorite invalidates the
                // menu so this runs again after a toggle.
                if (thisContact.isFavorite()) {
                    addToFavorites.setIcon(R.drawable.favorites_pressed_button_icon);
                } else {
                    addToFavorites.setIcon(R.drawable.favorites_button_icon);
                }
            }
        } else {
            addItem.setVisible(true);
            addToFavorites.setVisible(false);
            blockItem.setVisible(true);
            deleteItem.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set for onCreateOptionsMenu and onOptionsItemSelected to be called at all.
        setHasOptionsMenu(true);

        // The cast requires the host activity to be an ActionBarActivity.
        mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (id == R.id.action_add) {
            blockAllMenuButtons();
            progress = ProgressDialog.show(getActivity(), "", "", true);

            addContact();
        } else if (id == R.id.action_block) {
            blockAllMenuButtons();
            progress = ProgressDialog.show(getActivity(), "", "", true);

            // The same black-list lookup that chose the icon decides whether a tap blocks or
            // unblocks.
            if (!isSuchNumberAlreadyBlocked(thisContact.getNumber())) {
                blockContact();
            } else {
                unblockContact();
            }
        } else if (id == R.id.action_add_to_favorite) {
            changeFavorite();
        } else if (id == R.id.action_delete) {
            blockAllMenuButtons();
            progress = ProgressDialog.show(getActivity(), "", "", true);

            deleteContact();
        }

        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps a second action from starting while one request is running; it needs the menu to have
     * been built.
     */
    private void blockAllMenuButtons() {
        blockItem.setEnabled(false);
        deleteItem.setEnabled(false);
        addItem.setEnabled(false);
    }

    private void unBlockAllMenuButtons() {
        blockItem.setEnabled(true);
        deleteItem.setEnabled(true);
        addItem.setEnabled(true);
    }

    /**
     * Asks the server to delete the contact by its server-side id. At the same time it copies the
     * contact into the not-added table unless that number is already there.
     */
    private void deleteContact() {
        mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new DeleteContactRequest(thisContact.getId()));
        isDellContactRequestStart = true;
        // The delete flag is set before the service starts, so onReceiveResult always sees it.
        freezeOrientation();
        getActivity().startService(intent);

        if (!isNumberInNotAddedContactList(thisContact.getNumber())) {
            saveContactToNotAddedDB();
        }
    }

    private void changeFavorite() {
        // Flips the flag in memory and in the stored row, then rebuilds the menu so the favourite
        // icon matches.
        thisContact.setFavorite(!thisContact.isFavorite());

        ContentResolver resolver = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("isFavorite", (thisContact.isFavorite()) ? 1 : 0);
        // Updates by thisContactId in the contacts table; this item is shown only for stored
        // contacts.
        resolver.update(ContactsProvider.URI,
                        values,
                        "_id=?",
                        new String[] { Long.toString(thisContactId) });

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Sends the block request and inserts the local black-list row straight away, whether or not
     * the server later succeeds.
     */
    private void blockContact() {
        mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request",
                        new AddContactToBlackListRequest(thisContact.getNumber()));
        freezeOrientation();
        getActivity().startService(intent);
        
        saveBlackContactToDB();
    }

    private void unblockContact() {
        // Uses its own receiver variable rather than the mReceiver field; results still arrive in
        // onReceiveResult.
        RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request",
                        new RemoveContactFromBlackListRequest(thisContact.getNumber()));
        freezeOrientation();
        getActivity().startService(intent);

        // The local black-list rows are removed as soon as the request is sent.
        deleteBlackContactFromDB();
    }

    private void saveBlackContactToDB() {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // The row stores the number, thisContactId (0 for a new contact) and the current user's
        // profile id; number and userId are what the black-list lookups match on.
        batch.add(ContentProviderOperation.newInsert(BlackListContactsProvider.URI)
                                .withValue("number",
                                           thisContact.getNumber())
                                .withValue("contactId",
                                           thisContactId)
                                .withValue("userId",
                                           FreeFlyApplication.getInstance().getProfileId())
                                .build());

        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        // Observers are notified even when the batch failed.
        mContentResolver.notifyChange(BlackListContactsProvider.URI, null, false);
    }

    private void deleteBlackContactFromDB() {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        final String[] PROJECTION_BLACK_LIST = new String[] { "_id",
                "contactId",
                "number"
        };

        // Only the current user's rows are read, and they are matched by number, as
        // isSuchNumberAlreadyBlocked finds them: new contacts all have id 0, and a not-added
        // contact's id can equal a stored contact's.
        final Cursor cursor = mContentResolver.query(BlackListContactsProvider.URI,
                                                     PROJECTION_BLACK_LIST,
                                                     "userId=?",
                                                     new String[]{ FreeFlyApplication.getInstance().getProfileId() },
                                                     null);

        String currentId;
        String currentNumber;
        Uri deleteUri;

        // Queues a delete for every row with this number, so duplicate rows all go; with no match
        // the batch is empty.
        while (cursor.moveToNext()) {
            currentNumber = cursor.getString(cursor.getColumnIndex("number"));
            if (thisContact.getNumber().equals(currentNumber)) {
                currentId = cursor.getString(cursor.getColumnIndex("_id"));
                deleteUri = BlackListContactsProvider.URI.buildUpon()
                                    .appendPath(currentId)
                                    .build();
                batch.add(ContentProviderOperation.newDelete(deleteUri).build());
            }
        }
        cursor.close();

        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        mContentResolver.notifyChange(BlackListContactsProvider.URI, null, false);
    }

    private boolean isSuchNumberAlreadyBlocked(String number) {
        // Scans the current user's black-list rows and compares numbers in Java; a null cursor or
        // no match gives false.
        final String[] PROJECTION_BLACK_LIST = new String[] { "_id",
                "number"};

        final String userId = FreeFlyApplication.getInstance().getProfileId();
        final Cursor cursor = mContentResolver.query(BlackListContactsProvider.URI,
                                                         PROJECTION_BLACK_LIST,
                                                         "userId=?",
                                                         new String[]{ userId },
                                                         null);

        if (cursor != null) {
            String currentNumber;

            while (cursor.moveToNext()) {
                currentNumber = cursor.getString(cursor.getColumnIndex("number"));
                if (number.equals(currentNumber)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    private boolean isNumberInNotAddedContactList(String number) {
        // A local resolver that shadows the field; the result is true when any not-added row has
        // this number.
        ContentResolver mContentResolver = getActivity().getContentResolver();
        final String[] CONTACTS_PROJECTION = new String[] { "notAddedNumber" };

        String selection = "notAddedNumber=?";
        String[] selectionArgs = new String[]{ number };

        final Cursor cursor = mContentResolver.query(NotAddedContactsProvider.URI,
                                                     CONTACTS_PROJECTION,
                                                     selection,
                                                     selectionArgs,
                                                     null);
        return cursor.getCount() != 0;
    }

    private void saveContactToDB() {
        // Inserts the contact as a stored row owned by the current profile, with an empty avatar
        // path. displayed_name, isFavorite and serverId are not part of the insert.
        DeveloperUtils.michaelLog();

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newInsert(ContactsProvider.URI)
                                    .withValue("firstName",
                                               thisContact.getFirstName())
                                    .withValue("lastName",
                                               thisContact.getLastName())
                                    .withValue("number",
                                               thisContact.getNumber())
                                    .withValue("email",
                                               thisContact.getEmail())
                                    .withValue("mobilePhone",
                                               thisContact.getMobilePhone())
                                    .withValue("country_id",
                                               thisContact.getCountry())
                                    .withValue("state",
                                               thisContact.getState())
                                    .withValue("city",
                                               thisContact.getCity())
                                    .withValue("aboutMe",
                                               thisContact.getAboutMe())
                                    .withValue("link",
                                               thisContact.getLink())
                                    .withValue("website",
                                               thisContact.getWebsite())
                                    .withValue("occupation",
                                               thisContact.getOccupation())
                                    .withValue("avatarPath",
                                               "")
                                    .withValue("sign",
                                               thisContact.getSign())
                                    .withValue("company",
                                               thisContact.getCompany())
                                    .withValue("userId", profileId)
                                    .build());

        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        // Observers are notified even when the batch failed.
        mContentResolver.notifyChange(ContactsProvider.URI, null, false);
    }

    private void deleteContactFromDB() {
        // Deletes the stored row addressed by thisContactId; the not-added copy saved by
        // deleteContact is kept.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        Uri deleteUri = ContactsProvider.URI.buildUpon()
                                 .appendPath("" + thisContactId)
                                 .build();
        batch.add(ContentProviderOperation.newDelete(deleteUri).build());

        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        mContentResolver.notifyChange(ContactsProvider.URI, null, false);
    }

    private void saveContactToNotAddedDB() {
        // Mirrors the contact into the not-added table using that table's prefixed column names.
        // Sign and userId are not written, and the avatar path starts empty.
        DeveloperUtils.michaelLog();

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(NotAddedContactsProvider.URI)
                                  .withValue("notAddedFirstName",
                                             thisContact.getFirstName())
                                  .withValue("notAddedLastName",
                                             thisContact.getLastName())
                                  .withValue("notAddedNumber",
                                             thisContact.getNumber())
                                  .withValue("notAddedEmail",
                                             thisContact.getEmail())
                                  .withValue("notAddedMobilePhone",
                                             thisContact.getMobilePhone())
                                  .withValue("notAddedCountryId",
                                             thisContact.getCountry())
                                  .withValue("state",
                                             thisContact.getState())
                                  .withValue("city",
                                             thisContact.getCity())
                                  .withValue("notAddedAboutMe",
                                             thisContact.getAboutMe())
                                  .withValue("notAddedLink",
                                             thisContact.getLink())
                                  .withValue("website",
                                             thisContact.getWebsite())
                                  .withValue("occupation",
                                             thisContact.getOccupation())
                                  .withValue("notAddedAvatarPath",
                                             "")
                                  .withValue("notAddedCompany",
                                             thisContact.getCompany())
                                  .build());

        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        mContentResolver.notifyChange(NotAddedContactsProvider.URI, null, false);
    }

    private void changeDisplayedName() {
        // Saves the edited name to the contact and its stored row, matched by thisContactId.
        thisContact.setDisplayedName(profileDisplayedName);

        ContentResolver resolver = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("displayed_name", thisContact.getDisplayedName());
        resolver.update(ContactsProvider.URI,
                values,
                "_id=?",
                new String[] { Long.toString(thisContactId) });

        getActivity().invalidateOptionsMenu();
    }

    private String getCountryNameById(int id) {
        // Reads every country row and keeps the name whose serverId equals id; if several match,
        // the last one wins. For id 7, only a row with serverId 7 sets the name.
        String countryName = "";

        final String[] PROJECTION = new String[] { "serverId",
                "name" };
        final Cursor c = mContentResolver.query(CountryProvider.URI, PROJECTION, null, null, null);

        int countryId;
        if ((c != null) && (c.getCount() != 0)) {
            while (c.moveToNext()) {
                countryId = c.getInt(0);
                if (countryId == id) {
                    countryName = c.getString(1);
                }
            }
        } else {
            // With no countries stored yet, a country sync starts and the label stays empty for
            // this view.
            SyncUtil.syncCountry(getActivity());
        }
        return countryName;
    }

    @Override
    public void onDestroyView() {
        String newDisplayName = displayName.getText().toString();
        if ((!profileDisplayedName.equals(newDisplayName))
                && (!TextUtils.isEmpty(newDisplayName))) {
            profileDisplayedName = displayName.getText().toString();
            changeDisplayedName();
        }

        super.onDestroyView();

        // Frees the bitmap that fillProfile loaded from a URI and detaches it from the view. The
        // up arrow is hidden again only on this branch.
        if (need2Recycle) {
            BitmapDrawable bd = (BitmapDrawable) avatar.getDrawable();
            if (bd != null) {
                bd.getBitmap().recycle();
                avatar.getImageView().setImageBitmap(null);
            }

            mActionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    private void freezeOrientation() {
        // Saves the current requested orientation before locking it; onReceiveResult later
        // restores the saved value.
        defScreenOrientation = getActivity().getRequestedOrientation();
        Util.freezeScreenOrientation(getActivity());
    }
}
