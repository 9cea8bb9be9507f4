// Part of the stand-in for the PortSIP VoIP SDK (package com.portsip), which can't be had here.
// What the SIP network reports to the app: the SDK calls these methods of the listener the app set
// with PortSipSdk.setListener (SipService). PortSipSdk implements them too: a test or run plays the
// far end by calling them on the SDK, which updates its sessions and passes them on.
package com.portsip;

public interface SipEventListener {

    /** The SIP server accepted the registration. */
    void onRegisterSuccess();

    /** The SIP server refused the registration, or could not be reached. */
    void onRegisterFailure(int statusCode);

    /** An INVITE from the number caller arrived as the session sessionId. */
    void onInviteIncoming(long sessionId, String caller);

    /** The callee of an outgoing call is ringing (180). */
    void onInviteRinging(long sessionId);

    /** The call is answered and its media flow. */
    void onInviteConnected(long sessionId);

    /** The INVITE failed with statusCode (e.g. 404, 486, 408). */
    void onInviteFailure(long sessionId, int statusCode);

    /** The other side ended the call (BYE or CANCEL). */
    void onInviteClosed(long sessionId);
}
