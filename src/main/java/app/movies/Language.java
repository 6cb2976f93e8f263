/*
 * Maps each language constant to its English name, ISO code, localized name resource, icon
 * resource and locale id, and turns a stored name or code back into a constant. findByName and
 * findByCode scan values() in declaration order and return UNDEFINED on a miss, so callers never
 * get null. getDisplayName(Context, Language) builds the localized label. getSelectableLanguages
 * uses that label both to drop unnamed entries and as the sort key for the list it returns.
 */
package app.movies;

import android.content.Context;
import android.text.TextUtils;

import dk.alvelor.mymovies4forandroidfree.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public enum Language
{
	/**
	 * Fallback that findByName, findByCode and fromLanguageCodeString return when the input is
	 * null, empty or matches nothing.
	 */
	UNDEFINED("", "", R.string.empty_string, R.drawable.other, ""),
	NEUTRAL("Neutral", "neu", R.string.Neutral, R.drawable.other, ""),
	ARABIC("Arabic", "ar", R.string.Arabic, R.drawable.arabic, "1025"),
	BULGARIAN("Bulgarian", "bg", R.string.Bulgarian, R.drawable.bulgarian, "1026"),
	MANDARIN("Mandarin", "zh", R.string.Mandarin, R.drawable.mandarin, "2052"),
	CZECH("Czech", "cs", R.string.Czech, R.drawable.czech, "1029"),
	CROATIAN("Croatian", "hr", R.string.Croatian, R.drawable.croatian, "1050"),
	DANISH("Danish", "da", R.string.Danish, R.drawable.danish, "1030"),
	DUTCH("Dutch", "nl", R.string.Dutch, R.drawable.dutch, "1043"),
	ENGLISH("English", "en", R.string.English, R.drawable.english, "1033"),
	ESTONIAN("Estonian", "et", R.string.Estonian, R.drawable.other, "1061"),
	FAROESE("Faroese", "fo", R.string.Faroese, R.drawable.other, "1080"),
	FINNISH("Finnish", "fi", R.string.Finnish, R.drawable.finnish, "1035"),
	FRENCH("French", "fr", R.string.French, R.drawable.french, "1036"),
	GERMAN("German", "de", R.string.German, R.drawable.german, "1031"),
	GREEK("Greek", "el", R.string.Greek, R.drawable.greek, "1032"),
	/**
	 * Two constants share one language so that both "he" and "iw" resolve through findByCode;
	 * showCode is true so their labels differ, e.g. "Hebrew (he)" and "Hebrew (iw)" if the
	 * resource reads "Hebrew".
	 */
	HEBREW_HE("Hebrew", "he", R.string.Hebrew, R.drawable.hebrew, true, "1037"),
	HEBREW_IW("Hebrew", "iw", R.string.Hebrew, R.drawable.hebrew, true, "1037"),
	HINDI("Hindi", "hi", R.string.Hindi, R.drawable.hindi, "1081"),
	HUNGARIAN("Hungarian", "hu", R.string.Hungarian, R.drawable.hungarian, "1038"),
	ICELANDIC("Icelandic", "is", R.string.Icelandic, R.drawable.icelandic, "1039"),
	/**
	 * Same pairing as Hebrew: "id" and "in" both resolve, and findByName("Indonesian") returns
	 * INDONESIAN_ID because it is declared first.
	 */
	INDONESIAN_ID("Indonesian", "id", R.string.Indonesian, R.drawable.other, true, "1057"),
	INDONESIAN_IN("Indonesian", "in", R.string.Indonesian, R.drawable.other, true, "1057"),
	ITALIAN("Italian", "it", R.string.Italian, R.drawable.italian, "1040"),
	JAPANESE("Japanese", "ja", R.string.Japanese, R.drawable.japanese, "1041"),
	KOREAN("Korean", "ko", R.string.Korean, R.drawable.korean, "1042"),
	LITHUANIAN("Lithuanian", "lt", R.string.Lithuanian, R.drawable.other, "1063"),
	NORWEGIAN("Norwegian", "no", R.string.Norwegian, R.drawable.norwegian, "1044"),
	POLISH("Polish", "pl", R.string.Polish, R.drawable.polish, "1045"),
	PORTUGUESE("Portuguese", "pt", R.string.Portuguese, R.drawable.portuguese, "2070"),
	ROMANIAN("Romanian", "ro", R.string.Romanian, R.drawable.romanian, "1048"),
	RUSSIAN("Russian", "ru", R.string.Russian, R.drawable.russian, "1049"),
	SERBIAN("Serbian", "sr", R.string.Serbian, R.drawable.other, "2074"),
	SLOVAKIAN("Slovakian", "sk", R.string.Slovakian, R.drawable.other, "1051"),
	SLOVENE("Slovene", "sl", R.string.Slovene, R.drawable.slovene, "1060"),
	SPANISH("Spanish", "es", R.string.Spanish, R.drawable.spanish, "1034"),
	SWEDISH("Swedish", "sv", R.string.Swedish, R.drawable.swedish, "1053"),
	/**
	 * An empty locale id, as here, marks an entry that carries no locale number.
	 */
	TAGALOG("Tagalog", "tl", R.string.Tagalog, R.drawable.tagalog, ""),
	THAI("Thai", "th", R.string.Thai, R.drawable.thai, "1054"),
	TURKISH("Turkish", "tr", R.string.Turkish, R.drawable.turkish, "1055"),
	MALAY("Malay", "ms", R.string.Malay, R.drawable.other, "1086"),
	LATVIAN("Latvian", "lv", R.string.Latvian, R.drawable.other, "1062"),
	UKRAINIAN("Ukrainian", "uk", R.string.Ukrainian, R.drawable.other, "1058"),
	TAMIL("Tamil", "ta", R.string.Tamil, R.drawable.other, "1097"),
	CATALAN("Catalan", "ca", R.string.Catalan, R.drawable.other, "1027"),
	TELUGU("Telugu", "te", R.string.Telugu, R.drawable.other, "1098"),
	MALAYALAM("Malayalam", "ml", R.string.Malayalam, R.drawable.other, "1100"),
	KANNADA("Kannada", "kn", R.string.Kannada, R.drawable.other, "1099"),
	BENGALI("Bengali", "bn", R.string.Bengali, R.drawable.other, "2117"),
	SERBOCROATIAN("Serbocroatian", "sh", R.string.SerboCroatian, R.drawable.other, ""),
	GUJARATI("Gujarati", "gu", R.string.Gujarati, R.drawable.other, "1095"),
	ESPERANTO("Esperanto", "eo", R.string.Esperanto, R.drawable.other, ""),
	VIETNAMESE("Vietnamese", "vi", R.string.Vietnamese, R.drawable.other, "1066"),
	KAZAKH("Kazakh", "kk", R.string.Kazakh, R.drawable.other, "1087"),
	MACEDONIAN("Macedonian", "mk", R.string.Macedonian, R.drawable.other, "1071"),
	ZULU("Zulu", "zu", R.string.Zulu, R.drawable.other, "1077"),
	TWI("Twi", "tw", R.string.Twi, R.drawable.other, ""),
	VOLAPUK("Volapuk", "vo", R.string.Volapuk, R.drawable.other, ""),
	ALBANIAN("Albanian", "sq", R.string.Albanian, R.drawable.other, "1052"),
	KHMER("Khmer", "km", R.string.Khmer, R.drawable.other, "1107"),
	BASQUE("Basque", "eu", R.string.Basque, R.drawable.other, "1069"),
	FARSI("Farsi", "fa", R.string.Farsi, R.drawable.farsi, "1065"),
	/**
	 * Entries from here down use the empty_string name resource, so getSelectableLanguages leaves
	 * them out, though findByName and findByCode still find them.
	 */
	BELARUSIAN("Belarusian", "be", R.string.empty_string, R.drawable.belarus, "1059"),
	BOSNIAN("Bosnian", "bs", R.string.empty_string, R.drawable.bosniaandherzegovina, "5146"),
	GEORGIAN("Georgian", "ka", R.string.empty_string, R.drawable.georgia, "1079"),
	GREENLANDIC("Greenlandic", "kl", R.string.empty_string, R.drawable.greenland, ""),
	MALTESE("Maltese", "mt", R.string.empty_string, R.drawable.malta, "1082"),
	MONGOLIAN("Mongolian", "mn", R.string.empty_string, R.drawable.mongolia, "1104");

	/**
	 * String resource holding the localized name; getDisplayName(Context, Language) and the
	 * selectable-list filter read it.
	 */
	public final int nameResId;
	public final int iconResId;
	public final String name;
	public final String isoCode;
	/**
	 * the Windows locale id for this language, as a decimal number
	 */
	public final String localeId;
	/**
	 * whether to include the language code in the name, useful for similar languages
	 */
	public final boolean showCode;

	/** The code the web service knows the language by (its ISO code). */
	public final String mCode;

	/** The name the web service knows the language by (as findByName reads it). */
	public final String languageName;

	/**
	 * Returns the same value as getMCode and the mCode field, all taken from isoCode in the
	 * constructor.
	 */
	public String getCode()
	{
		return isoCode;
	}

	/** The ISO code, under the name the server requests use. */
	public String getMCode()
	{
		return isoCode;
	}

	/**
	 * Gives the fixed English name, not the localized one; use getDisplayName(Context, Language)
	 * for text shown to the user.
	 */
	public String getDisplayName()
	{
		return name;
	}

	/**
	 * Delegates with showCode false, so only entries built with the six-argument form get a code
	 * suffix on their label.
	 */
	Language(String name, String isoCode, int nameResId, int iconResId, String localeId)
	{
		this(name, isoCode, nameResId, iconResId, false, localeId);
	}

	Language(String name, String isoCode, int nameResId, int iconResId, boolean showCode, String localeId)
	{
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.name = name;
		this.isoCode = isoCode;
		this.localeId = localeId;
		this.showCode = showCode;
		this.mCode = isoCode;
		this.languageName = name;
	}

	/**
	 * Compares case-insensitively against the English name and returns the first hit in
	 * declaration order, e.g. "GERMAN" or "german" both give GERMAN.
	 */
	public static Language findByName(String name)
	{
		if (!TextUtils.isEmpty(name))
		{
			for (Language lang : Language.values())
			{
				if (lang.name.toLowerCase().equals(name.toLowerCase()))
					return lang;
			}
		}
		return Language.UNDEFINED;
	}

	/**
	 * Case-insensitive match on isoCode, e.g. "DA" gives DANISH; an empty or null code skips the
	 * scan and returns UNDEFINED.
	 */
	public static Language findByCode(String code)
	{
		if (!TextUtils.isEmpty(code))
		{
			for (Language lang : Language.values())
			{
				if (lang.isoCode.toLowerCase().equals(code.toLowerCase()))
					return lang;
			}
		}
		return Language.UNDEFINED;

	}

	/**
	 * The language a stored or received ISO code names; same as findByCode.
	 */
	public static Language fromLanguageCodeString(String code)
	{
		return findByCode(code);
	}

	/**
	 * Reads the localized name through the Context and, when showCode is set, appends the ISO code
	 * in parentheses, e.g. INDONESIAN_IN gives "<localized name> (in)".
	 */
	public static String getDisplayName(Context context, Language language)
	{
		if (language.showCode)
			return context.getString(language.nameResId) + " (" + language.isoCode + ")";
		else
			return context.getString(language.nameResId);

	}

	/**
	 * return all the languages which can be used as collection languages ordered by name (not code)
	 */
	public static ArrayList<Language> getSelectableLanguages(Context context)
	{
		// Every element added is a Language.
		ArrayList<Language> list = new ArrayList<>();
		Language lang;
		// order languages by value from strings.xml
		TreeMap<String, Language> sortedLanguages = new TreeMap<String, Language>();
		// Filters out UNDEFINED, NEUTRAL and every constant with the empty_string name before
		// sorting.
		for (Language language : Language.values())
		{
			lang = language;
			if (lang != UNDEFINED && lang != NEUTRAL
			// NEVER include undefined element
					&& lang.nameResId != R.string.empty_string)
			{
				// The label is the TreeMap key, so two languages with identical labels would
				// collide and the later one would overwrite the earlier; the code suffix from
				// showCode keeps the Hebrew and Indonesian pairs apart.
				sortedLanguages.put(getDisplayName(context, language), language);
			}
		}
		// get values from tree map
		for (Map.Entry<String, Language> entry : sortedLanguages.entrySet())
		{
			list.add(entry.getValue());
		}
		return list;

	}
}
