/*
 * Maps the leading digits of a phone number to a lowercase two-letter country tag, using one
 * lazily created shared instance that holds a HashMap of dialing prefixes. getInstance creates
 * that instance on its first call, and the constructor fills the map once; after that, lookups
 * only read it. getCountryCodeByPhoneNumber tries the longest prefix first, at most four
 * characters, and drops one character at a time until a key matches. A four-digit entry such as a
 * North American area code therefore wins over the shorter general entry. A leading plus sign or
 * zero matches no key, so such input yields null.
 */
package com.norviro.freefly881.lib.utils;

import java.util.HashMap;

public class PhoneNumberParser {

	/**
	 * Stays null until the first getInstance call and is reused for every call after that.
	 */
	private static PhoneNumberParser instance = null;

	/**
	 * Keys are prefixes of one to four digit characters and values are lowercase two-letter tags;
	 * initMap fills it once in the constructor.
	 */
	private HashMap<String, String> map = null;

	/**
	 * Every call after the first returns the same object, so the prefix table is built only once.
	 */
	public static PhoneNumberParser getInstance() {

		if (instance == null) {

			instance = new PhoneNumberParser();
		}

		return instance;
	}

	/**
	 * Being private, this is reached only through getInstance, and the map is complete before the
	 * object is handed out.
	 */
	private PhoneNumberParser() {

		initMap();
	}

	/**
	 * HashMap.put replaces the value of an existing key, so when a prefix is put more than once
	 * the last put decides its tag. No key is longer than four characters, which matches the
	 * longest prefix the lookup ever tries; a longer key could never be found.
	 */
	private void initMap() {

		map = new HashMap<String, String>();

		map.put("93", "af");
		map.put("355", "al");
		map.put("213", "dz");
		map.put("376", "ad");
		map.put("244", "ao");
		map.put("672", "aq");
		map.put("54", "ar");
		map.put("374", "am");
		map.put("297", "aw");
		map.put("43", "at");
		map.put("994", "az");
		map.put("973", "bh");
		map.put("880", "bd");
		map.put("375", "by");
		map.put("32", "be");
		map.put("501", "bz");
		map.put("229", "bj");
		map.put("975", "bt");
		map.put("591", "bo");
		map.put("387", "ba");
		map.put("267", "bw");
		map.put("55", "br");
		map.put("673", "bn");
		map.put("359", "bg");
		map.put("226", "bf");
		map.put("95", "mm");
		map.put("257", "bi");
		map.put("855", "kh");
		map.put("237", "cm");
		map.put("238", "cv");
		map.put("236", "cf");
		map.put("235", "td");
		map.put("56", "cl");
		map.put("86", "cn");
		map.put("61", "cx");
		map.put("61", "cc");
		// Christmas and Cocos Islands share 61 with Australia, which is put last so it keeps it.
		map.put("61", "au");
		map.put("57", "co");
		map.put("269", "km");
		map.put("242", "cg");
		map.put("243", "cd");
		map.put("682", "ck");
		map.put("506", "cr");
		map.put("385", "hr");
		map.put("53", "cu");
		map.put("357", "cy");
		map.put("420", "cz");
		map.put("45", "dk");
		map.put("253", "dj");
		map.put("670", "tl");
		map.put("593", "ec");
		map.put("20", "eg");
		map.put("503", "sv");
		map.put("240", "gq");
		map.put("291", "er");
		map.put("372", "ee");
		map.put("251", "et");
		map.put("500", "fk");
		map.put("298", "fo");
		map.put("679", "fj");
		map.put("358", "fi");
		map.put("33", "fr");
		map.put("689", "pf");
		map.put("241", "ga");
		map.put("220", "gm");
		map.put("995", "ge");
		map.put("49", "de");
		map.put("233", "gh");
		map.put("350", "gi");
		map.put("30", "gr");
		map.put("299", "gl");
		map.put("502", "gt");
		map.put("224", "gn");
		map.put("245", "gw");
		map.put("592", "gy");
		map.put("509", "ht");
		map.put("504", "hn");
		map.put("852", "hk");
		map.put("36", "hu");
		map.put("91", "in");
		map.put("62", "id");
		map.put("98", "ir");
		map.put("964", "iq");
		map.put("353", "ie");
		map.put("972", "il");
		map.put("39", "it");
		map.put("225", "ci");
		map.put("81", "jp");
		map.put("962", "jo");
		// Kazakhstan and Russia are told apart only by these two-digit keys, so "7712345" reads
		// "7712", "771" and then "77", which gives "kz".
		map.put("76", "kz");
		map.put("77", "kz");
		map.put("254", "ke");
		map.put("686", "ki");
		map.put("965", "kw");
		map.put("996", "kg");
		map.put("856", "la");
		map.put("371", "lv");
		map.put("961", "lb");
		map.put("266", "ls");
		map.put("231", "lr");
		map.put("218", "ly");
		map.put("423", "li");
		map.put("370", "lt");
		map.put("352", "lu");
		map.put("853", "mo");
		map.put("389", "mk");
		map.put("261", "mg");
		map.put("265", "mw");
		map.put("60", "my");
		map.put("960", "mv");
		map.put("223", "ml");
		map.put("356", "mt");
		map.put("692", "mh");
		map.put("222", "mr");
		map.put("230", "mu");
		map.put("262", "yt");
		map.put("52", "mx");
		map.put("691", "fm");
		map.put("373", "md");
		map.put("377", "mc");
		map.put("976", "mn");
		map.put("382", "me");
		map.put("212", "ma");
		map.put("258", "mz");
		map.put("264", "na");
		map.put("674", "nr");
		map.put("977", "np");
		map.put("31", "nl");
		map.put("687", "nc");
		map.put("64", "nz");
		map.put("505", "ni");
		map.put("227", "ne");
		map.put("234", "ng");
		map.put("683", "nu");
		map.put("850", "kp");
		map.put("47", "no");
		map.put("968", "om");
		map.put("92", "pk");
		map.put("680", "pw");
		map.put("507", "pa");
		map.put("675", "pg");
		map.put("595", "py");
		map.put("51", "pe");
		map.put("63", "ph");
		map.put("870", "pn");
		map.put("48", "pl");
		map.put("351", "pt");
		map.put("974", "qa");
		map.put("40", "ro");
		// No single-digit "7" key exists, so a number starting with "70", "71" or "72" falls
		// through all four lengths and the lookup returns null.
		map.put("73", "ru");
		map.put("74", "ru");
		map.put("75", "ru");
		map.put("78", "ru");
		map.put("79", "ru");
		map.put("250", "rw");
		map.put("590", "bl");
		map.put("685", "ws");
		map.put("378", "sm");
		map.put("239", "st");
		map.put("966", "sa");
		map.put("221", "sn");
		map.put("381", "rs");
		map.put("248", "sc");
		map.put("232", "sl");
		map.put("65", "sg");
		map.put("421", "sk");
		map.put("386", "si");
		map.put("677", "sb");
		map.put("252", "so");
		map.put("27", "za");
		map.put("82", "kr");
		map.put("34", "es");
		map.put("94", "lk");
		map.put("290", "sh");
		map.put("508", "pm");
		map.put("249", "sd");
		map.put("597", "sr");
		map.put("268", "sz");
		map.put("46", "se");
		map.put("41", "ch");
		map.put("963", "sy");
		map.put("886", "tw");
		map.put("992", "tj");
		map.put("255", "tz");
		map.put("66", "th");
		map.put("228", "tg");
		map.put("690", "tk");
		map.put("676", "to");
		map.put("216", "tn");
		map.put("90", "tr");
		map.put("993", "tm");
		map.put("688", "tv");
		map.put("971", "ae");
		map.put("256", "ug");
		map.put("44", "gb");
		map.put("380", "ua");
		map.put("598", "uy");
		// This is the fallback for every number starting with 1 whose area code has no four-digit
		// entry below. For "12115551234", "1211", "121" and "12" all miss, so "1" gives "us".
		map.put("1", "us");
		map.put("998", "uz");
		map.put("678", "vu");
		map.put("379", "va");
		map.put("58", "ve");
		map.put("84", "vn");
		map.put("681", "wf");
		map.put("967", "ye");
		map.put("260", "zm");
		map.put("263", "zw");

		// canada and us

		map.put("1201", "us");
		// Each key here is 1 followed by a three-digit area code. The lookup tries four characters
		// before one, so these entries override the general "1" entry: "14165550000" reads "1416"
		// and gets "ca" without ever reaching "1".
		map.put("1202", "us");
		map.put("1203", "us");
		map.put("1204", "ca");
		map.put("1205", "us");
		map.put("1206", "us");
		map.put("1207", "us");
		map.put("1208", "us");
		map.put("1209", "us");
		map.put("1210", "us");
		map.put("1212", "us");
		map.put("1213", "us");
		map.put("1214", "us");
		map.put("1215", "us");
		map.put("1216", "us");
		map.put("1217", "us");
		map.put("1218", "us");
		map.put("1219", "us");
		map.put("1225", "us");
		map.put("1228", "us");
		map.put("1229", "us");
		map.put("1231", "us");
		map.put("1234", "us");
		map.put("1240", "us");
		map.put("1248", "us");
		map.put("1250", "ca");
		map.put("1252", "us");
		map.put("1253", "us");
		map.put("1254", "us");
		map.put("1256", "us");
		map.put("1262", "us");
		map.put("1267", "us");
		map.put("1270", "us");
		map.put("1281", "us");
		map.put("1301", "us");
		map.put("1302", "us");
		map.put("1303", "us");
		map.put("1304", "us");
		map.put("1305", "us");
		map.put("1306", "ca");
		map.put("1307", "us");
		map.put("1308", "us");
		map.put("1309", "us");
		map.put("1310", "us");
		map.put("1312", "us");
		map.put("1313", "us");
		map.put("1314", "us");
		map.put("1315", "us");
		map.put("1316", "us");
		map.put("1317", "us");
		map.put("1318", "us");
		map.put("1319", "us");
		map.put("1320", "us");
		map.put("1321", "us");
		map.put("1323", "us");
		map.put("1330", "us");
		map.put("1334", "us");
		map.put("1336", "us");
		map.put("1337", "us");
		map.put("1347", "us");
		map.put("1352", "us");
		map.put("1360", "us");
		map.put("1361", "us");
		map.put("1385", "us");
		map.put("1401", "us");
		map.put("1402", "us");
		map.put("1403", "ca");
		map.put("1404", "us");
		map.put("1405", "us");
		map.put("1406", "us");
		map.put("1407", "us");
		map.put("1408", "us");
		map.put("1409", "us");
		map.put("1410", "us");
		map.put("1412", "us");
		map.put("1413", "us");
		map.put("1414", "us");
		map.put("1415", "us");
		map.put("1416", "ca");
		map.put("1417", "us");
		map.put("1418", "ca");
		map.put("1419", "us");
		map.put("1423", "us");
		map.put("1425", "us");
		map.put("1435", "us");
		map.put("1440", "us");
		map.put("1443", "us");
		map.put("1450", "ca");
		map.put("1469", "us");
		map.put("1478", "us");
		map.put("1480", "us");
		map.put("1484", "us");
		map.put("1501", "us");
		map.put("1502", "us");
		map.put("1503", "us");
		map.put("1504", "us");
		map.put("1505", "us");
		map.put("1506", "ca");
		map.put("1507", "us");
		map.put("1508", "us");
		map.put("1509", "us");
		map.put("1510", "us");
		map.put("1512", "us");
		map.put("1513", "us");
		map.put("1514", "ca");
		map.put("1515", "us");
		map.put("1516", "us");
		map.put("1517", "us");
		map.put("1518", "us");
		map.put("1519", "ca");
		map.put("1520", "us");
		map.put("1530", "us");
		map.put("1540", "us");
		map.put("1541", "us");
		map.put("1559", "us");
		map.put("1561", "us");
		map.put("1562", "us");
		map.put("1570", "us");
		map.put("1571", "us");
		map.put("1573", "us");
		map.put("1580", "us");
		map.put("1600", "ca");
		map.put("1601", "us");
		map.put("1602", "us");
		map.put("1603", "us");
		map.put("1604", "ca");
		map.put("1605", "us");
		map.put("1606", "us");
		map.put("1607", "us");
		map.put("1608", "us");
		map.put("1609", "us");
		map.put("1610", "us");
		map.put("1612", "us");
		map.put("1613", "ca");
		map.put("1614", "us");
		map.put("1615", "us");
		map.put("1616", "us");
		map.put("1617", "us");
		map.put("1618", "us");
		map.put("1619", "us");
		map.put("1623", "us");
		map.put("1626", "us");
		map.put("1630", "us");
		map.put("1631", "us");
		map.put("1636", "us");
		map.put("1641", "us");
		map.put("1646", "us");
		map.put("1647", "ca");
		map.put("1650", "us");
		map.put("1651", "us");
		map.put("1660", "us");
		map.put("1661", "us");
		map.put("1662", "us");
		map.put("1678", "us");
		map.put("1682", "us");
		map.put("1701", "us");
		map.put("1702", "us");
		map.put("1703", "us");
		map.put("1704", "us");
		map.put("1705", "ca");
		map.put("1706", "us");
		map.put("1707", "us");
		map.put("1708", "us");
		map.put("1709", "ca");
		map.put("1710", "us");
		map.put("1712", "us");
		map.put("1713", "us");
		map.put("1714", "us");
		map.put("1715", "us");
		map.put("1716", "us");
		map.put("1717", "us");
		map.put("1718", "us");
		map.put("1719", "us");
		map.put("1720", "us");
		map.put("1724", "us");
		map.put("1727", "us");
		map.put("1732", "us");
		map.put("1734", "us");
		map.put("1740", "us");
		map.put("1757", "us");
		map.put("1760", "us");
		map.put("1763", "us");
		map.put("1765", "us");
		map.put("1770", "us");
		map.put("1773", "us");
		map.put("1775", "us");
		map.put("1780", "ca");
		map.put("1781", "us");
		map.put("1785", "us");
		map.put("1786", "us");
		map.put("1801", "us");
		map.put("1802", "us");
		map.put("1803", "us");
		map.put("1804", "us");
		map.put("1805", "us");
		map.put("1806", "us");
		map.put("1807", "ca");
		map.put("1808", "us");
		map.put("1810", "us");
		map.put("1812", "us");
		map.put("1813", "us");
		map.put("1814", "us");
		map.put("1815", "us");
		map.put("1816", "us");
		map.put("1817", "us");
		map.put("1818", "us");
		map.put("1819", "ca");
		map.put("1828", "us");
		map.put("1830", "us");
		map.put("1831", "us");
		map.put("1832", "us");
		map.put("1843", "us");
		map.put("1845", "us");
		map.put("1847", "us");
		map.put("1850", "us");
		map.put("1856", "us");
		map.put("1858", "us");
		map.put("1859", "us");
		map.put("1860", "us");
		map.put("1863", "us");
		map.put("1864", "us");
		map.put("1865", "us");
		// Putting the same key with the same value again leaves a single unchanged entry, so the
		// map holds one "1867" mapping; the same holds for "1902" below.
		map.put("1867", "ca");
		map.put("1867", "ca");
		map.put("1867", "ca");
		map.put("1870", "us");
		map.put("1901", "us");
		map.put("1902", "ca");
		map.put("1902", "ca");
		map.put("1903", "us");
		map.put("1904", "us");
		map.put("1905", "ca");
		map.put("1906", "us");
		map.put("1907", "us");
		map.put("1908", "us");
		map.put("1909", "us");
		map.put("1910", "us");
		map.put("1912", "us");
		map.put("1913", "us");
		map.put("1914", "us");
		map.put("1915", "us");
		map.put("1916", "us");
		map.put("1917", "us");
		map.put("1918", "us");
		map.put("1919", "us");
		map.put("1920", "us");
		map.put("1925", "us");
		map.put("1931", "us");
		map.put("1936", "us");
		map.put("1937", "us");
		map.put("1940", "us");
		map.put("1941", "us");
		map.put("1949", "us");
		map.put("1952", "us");
		map.put("1954", "us");
		map.put("1956", "us");
		map.put("1970", "us");
		map.put("1971", "us");
		map.put("1972", "us");
		map.put("1973", "us");
		map.put("1978", "us");
		map.put("1979", "us");
	}

	/**
	 * Returns the tag of the longest matching prefix, or null when none of the tried prefixes is a
	 * key. A null argument throws NullPointerException at the length check, since nothing tests
	 * for it first.
	 */
	public String getCountryCodeByPhoneNumber(String number) {

		String countryCode = null;

		int numLength = 0;

		// Only the first four characters can ever matter, so any longer input is looked up as its
		// first four; "4930123" starts at "4930".
		if (number.length() > 4) {

			numLength = 4;
		} else {

			numLength = number.length();
		}

		// Each case looks up the prefix of its own length, and on a miss it recurses with one
		// character fewer, which lands in the case just below. Tracing "4930123": "4930" misses,
		// the call with "493" misses, and the call with "49" finds "de". Length 0, from an empty
		// string, matches no case and falls straight through to return null.
		switch (numLength) {
		case 1:
			// This is the last step of the chain: a miss here leaves null with no further
			// fallback.
			countryCode = map.get(number.substring(0, 1));
			break;

		case 2:
			countryCode = map.get(number.substring(0, 2));
			if (countryCode == null) {
				// The recursion always ends, because each call passes a strictly shorter substring
				// and length 1 never recurses.
				countryCode = getCountryCodeByPhoneNumber(number.substring(0,
						1));
			}
			break;

		case 3:
			// Three-digit country prefixes such as "355" are found here before any two-digit key
			// is tried.
			countryCode = map.get(number.substring(0, 3));
			if (countryCode == null) {
				countryCode = getCountryCodeByPhoneNumber(number.substring(0,
						2));
			}
			break;

		case 4:
			// This is the first lookup for any input of four or more characters, which lets the
			// North American area-code entries take precedence.
			countryCode = map.get(number.substring(0, 4));
			if (countryCode == null) {
				countryCode = getCountryCodeByPhoneNumber(number.substring(0,
						3));
			}
			break;

		}

		// This is null when no prefix of one to four characters is a key, which includes empty
		// input and input starting with a non-digit.
		return countryCode;
	}
}
