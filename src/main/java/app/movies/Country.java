/*
 * Maps each country the app knows to its English name, a localized name string resource, a flag
 * drawable and its spoken languages, plus three placeholder constants (UNDEFINED, ANY, NEUTRAL)
 * that share one generic flag. fromName turns an outside name back into a constant by comparing
 * the English name without regard to case. fromInnerNameString does the same and then retries
 * against the compact form from getCompactName. Any unmatched name becomes UNDEFINED. listSorted
 * returns the real countries ordered by their localized names for the given Context. Constants
 * carry only final fields set in the constructor, so lookups need no call order.
 */
package app.movies;

import android.content.Context;
import android.text.TextUtils;

import dk.alvelor.mymovies4forandroidfree.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Countries with their English name, localized name resource, flag and languages.
 */

public enum Country {
  /**
   * UNDEFINED and ANY both carry an empty English name and no languages. fromName returns early on
   * an empty name and skips UNDEFINED in its loop, so no lookup by name ever yields ANY.
   */
  UNDEFINED ("", R.string.empty_string, R.drawable.other, new Language[]{}),
  ANY       ("", R.string.any, R.drawable.other, new Language[]{}),
  /**
   * NEUTRAL has a real English name, so fromName("neutral") returns it, yet listSorted leaves it
   * out together with UNDEFINED and ANY.
   */
  NEUTRAL   ("Neutral", R.string.neutral_country, R.drawable.other, new Language[]{}),
  ALBANIA   ("Albania", R.string.Albania, R.drawable.albania, new Language[]{Language.ALBANIAN}),
  ANDORRA   ("Andorra", R.string.Andorra, R.drawable.andorra, new Language[]{Language.CATALAN}),
  ARGENTINA ("Argentina", R.string.Argentina, R.drawable.argentina, new Language[]{Language.SPANISH}),
  AUSTRALIA ("Australia", R.string.Australia, R.drawable.australia, new Language[]{Language.ENGLISH}),
  AUSTRIA   ("Austria", R.string.Austria, R.drawable.austria, new Language[]{Language.GERMAN}),
  BAHRAIN   ("Bahrain", R.string.Bahrain, R.drawable.bahrain, new Language[]{Language.ARABIC}),
  BELARUS   ("Belarus", R.string.Belarus, R.drawable.belarus, new Language[]{Language.BELARUSIAN}),
  BELGIUM   ("Belgium", R.string.Belgium, R.drawable.belgium, new Language[]{Language.FRENCH}),
  BOSNIA_AND_HERZEGOVINA ("Bosnia and Herzegovina", R.string.BosniaandHerzegovina, R.drawable.bosniaandherzegovina, new Language[]{Language.BOSNIAN }),
  BRAZIL    ("Brazil", R.string.Brazil, R.drawable.brazil, new Language[]{Language.PORTUGUESE}),
  BULGARIA  ("Bulgaria", R.string.Bulgaria, R.drawable.bulgaria, new Language[]{Language.BULGARIAN}),
  CANADA    ("Canada", R.string.Canada, R.drawable.canada, new Language[]{Language.ENGLISH, Language.FRENCH }),
  CHINA     ("China", R.string.China, R.drawable.china, new Language[]{Language.MANDARIN}),
  CROATIA   ("Croatia", R.string.Croatia, R.drawable.croatia, new Language[]{Language.CROATIAN}),
  CYPRUS    ("Cyprus", R.string.Cyprus, R.drawable.cyprus, new Language[]{Language.GREEK}),
  CZECH_REPUBLIC ("Czech Republic", R.string.CzechRepublic, R.drawable.czechrepublic, new Language[]{Language.CZECH }),
  DENMARK   ("Denmark", R.string.Denmark, R.drawable.denmark, new Language[]{Language.DANISH}),
  EL_SALVADOR ("El Salvador", R.string.ElSalvador, R.drawable.elsalvador, new Language[]{Language.SPANISH }),
  ESTONIA ("Estonia", R.string.Estonia, R.drawable.estonia, new Language[]{Language.ESTONIAN }),
  FAROE_ISLANDS ("Faroe Islands", R.string.FaroeIslands, R.drawable.faroeislands,
      new Language[]{Language.DANISH, Language.NORWEGIAN, Language.ENGLISH}),
  FINLAND   ("Finland", R.string.Finland, R.drawable.finland, new Language[]{Language.FINNISH}),
  FRANCE    ("France", R.string.France, R.drawable.france, new Language[]{Language.FRENCH}),
  GEORGIA   ("Georgia", R.string.Georgia, R.drawable.georgia, new Language[]{Language.GEORGIAN }),
  GERMANY   ("Germany", R.string.Germany, R.drawable.germany, new Language[]{Language.GERMAN}),
  GIBRALTAR ("Gibraltar", R.string.Gibraltar, R.drawable.gibraltar, new Language[]{Language.ENGLISH}),
  GREECE    ("Greece", R.string.Greece, R.drawable.greece, new Language[]{Language.GREEK}),
  GREENLAND ("Greenland", R.string.Greenland, R.drawable.greenland, new Language[]{Language.GREENLANDIC }),
  HONG_KONG_SAR ("Hong Kong SAR", R.string.HongKongSAR, R.drawable.hongkongsar, new Language[]{Language.MANDARIN }),
  HUNGARY   ("Hungary", R.string.Hungary, R.drawable.hungary, new Language[]{Language.HUNGARIAN}),
  ICELAND   ("Iceland", R.string.Iceland, R.drawable.iceland, new Language[]{Language.ICELANDIC}),
  INDIA     ("India", R.string.India, R.drawable.india, new Language[]{Language.HINDI}),
  /**
   * Both Language constants are listed for one country, as with ISRAEL below, so any scan of
   * languages sees each of them.
   */
  INDONESIA ("Indonesia", R.string.Indonesia, R.drawable.indonesia, new Language[]{Language.INDONESIAN_ID, Language.INDONESIAN_IN}),
  IRAN      ("Iran", R.string.Iran, R.drawable.iran, new Language[]{Language.ARABIC}),
  IRAQ      ("Iraq", R.string.Iraq, R.drawable.iraq, new Language[]{Language.ARABIC}),
  IRELAND   ("Ireland", R.string.Ireland, R.drawable.ireland, new Language[]{Language.ENGLISH}),
  ISRAEL    ("Israel", R.string.Israel, R.drawable.israel, new Language[]{Language.HEBREW_HE, Language.HEBREW_IW}),
  ITALY     ("Italy", R.string.Italy, R.drawable.italy, new Language[]{Language.ITALIAN}),
  JAPAN     ("Japan", R.string.Japan, R.drawable.japan, new Language[]{Language.JAPANESE}),
  JORDAN    ("Jordan", R.string.Jordan, R.drawable.jordan, new Language[]{Language.ARABIC}),
  KOREA     ("Korea", R.string.Korea, R.drawable.korea, new Language[]{Language.KOREAN}),
  KOREA_NORTH ("Korea, North", R.string.KoreaNorth, R.drawable.koreanorth, new Language[]{Language.KOREAN }),
  KUWAIT    ("Kuwait", R.string.Kuwait, R.drawable.kuwait, new Language[]{Language.ARABIC}),
  LATVIA    ("Latvia", R.string.Latvia, R.drawable.latvia, new Language[]{Language.LATVIAN}),
  LEBANON   ("Lebanon", R.string.Lebanon, R.drawable.lebanon, new Language[]{Language.ARABIC}),
  LIECHTENSTEIN ("Liechtenstein", R.string.Liechtenstein, R.drawable.liechtenstein, new Language[]{Language.GERMAN}),
  LITHUANIA ("Lithuania", R.string.Lithuania, R.drawable.lithuania, new Language[]{Language.LITHUANIAN }),
  LUXEMBOURG ("Luxembourg", R.string.Luxembourg, R.drawable.luxembourg, new Language[]{Language.GERMAN }),
  MACEDONIA_F_Y_R_O ("Macedonia, F.Y.R.O.", R.string.MacedoniaFYRO, R.drawable.macedoniafyro, new Language[]{Language.MACEDONIAN }),
  MALTA     ("Malta", R.string.Malta, R.drawable.malta, new Language[]{Language.MALTESE}),
  MEXICO    ("Mexico", R.string.Mexico, R.drawable.mexico, new Language[]{Language.SPANISH}),
  MOLDOVA   ("Moldova", R.string.Moldova, R.drawable.moldova, new Language[]{Language.ROMANIAN}),
  MONACO    ("Monaco", R.string.Monaco, R.drawable.monaco, new Language[]{Language.FRENCH}),
  MONGOLIA  ("Mongolia", R.string.Mongolia, R.drawable.mongolia, new Language[]{Language.MONGOLIAN }),
  NETHERLANDS ("Netherlands", R.string.Netherlands, R.drawable.netherlands, new Language[]{Language.DUTCH }),
  NEW_ZEALAND ("New Zealand", R.string.NewZealand, R.drawable.newzealand, new Language[]{Language.ENGLISH }),
  NORWAY    ("Norway", R.string.Norway, R.drawable.norway, new Language[]{Language.NORWEGIAN }),
  OMAN      ("Oman", R.string.Oman, R.drawable.oman, new Language[]{Language.ARABIC}),
  POLAND    ("Poland", R.string.Poland, R.drawable.poland, new Language[]{Language.POLISH}),
  PORTUGAL  ("Portugal", R.string.Portugal, R.drawable.portugal, new Language[]{Language.PORTUGUESE}),
  QATAR     ("Qatar", R.string.Qatar, R.drawable.qatar, new Language[]{Language.ARABIC}),
  ROMANIA   ("Romania", R.string.Romania, R.drawable.romania, new Language[]{Language.ROMANIAN}),
  RUSSIA    ("Russia", R.string.Russia, R.drawable.russia, new Language[]{Language.RUSSIAN}),
  SAN_MARINO ("San Marino", R.string.SanMarino, R.drawable.sanmarino, new Language[]{Language.ITALIAN }),
  SAUDI_ARABIA ("Saudi Arabia", R.string.SaudiArabia, R.drawable.saudiarabia, new Language[]{Language.ARABIC }),
  SLOVAKIA  ("Slovakia", R.string.Slovakia, R.drawable.slovakia, new Language[]{Language.SLOVAKIAN}),
  SLOVENIA  ("Slovenia", R.string.Slovenia, R.drawable.slovenia, new Language[]{Language.SLOVENE}),
  SOUTH_AFRICA ("South Africa", R.string.SouthAfrica, R.drawable.southafrica, new Language[]{Language.ENGLISH}),
  SPAIN     ("Spain", R.string.Spain, R.drawable.spain, new Language[]{Language.SPANISH }),
  SWEDEN    ("Sweden", R.string.Sweden, R.drawable.sweden, new Language[]{Language.SWEDISH}),
  SWITZERLAND ("Switzerland", R.string.Switzerland, R.drawable.switzerland, new Language[]{Language.FRENCH}),
  SYRIA     ("Syria", R.string.Syria, R.drawable.syria, new Language[]{Language.ARABIC }),
  TAIWAN    ("Taiwan", R.string.Taiwan, R.drawable.taiwan, new Language[]{Language.MANDARIN }),
  TURKEY    ("Turkey", R.string.Turkey, R.drawable.turkey, new Language[]{Language.TURKISH }),
  UKRAINE   ("Ukraine", R.string.Ukraine, R.drawable.ukraine, new Language[]{Language.UKRAINIAN }),
  UNITED_ARAB_EMIRATES ("United Arab Emirates", R.string.UnitedArabEmirates, R.drawable.unitedarabemirates, new Language[]{Language.ARABIC }),
  UNITED_KINGDOM ("United Kingdom", R.string.UnitedKingdom, R.drawable.unitedkingdom, new Language[]{Language.ENGLISH}),
  UNITED_STATES ("United States", R.string.UnitedStates, R.drawable.unitedstates, new Language[]{Language.ENGLISH}),
  VATICAN_CITY ("Vatican City", R.string.VaticanCity, R.drawable.vaticancity, new Language[]{Language.ITALIAN }),
  YEMEN     ("Yemen", R.string.Yemen, R.drawable.yemen, new Language[]{Language.ARABIC});

  /**
   * listSorted resolves nameResId through Context.getString. flagResId is the flag drawable, and
   * the three placeholders share the same one.
   */
  public final int nameResId;
  public final int flagResId;
  public final String displayName;
  public final Language[] languages;

  /** The name the web service knows the country by (its English display name). */
  public final String mInnerName;
  /**
   * Set to the same string as displayName and mInnerName, so the three fields never differ.
   */
  public final String countryName;

  /**
   * Each constant passes its English name once, and the constructor copies it into displayName,
   * mInnerName and countryName. The languages array is stored as given.
   */
  Country (String displayName, int nameResId, int flagResId, Language[] languages) {
    this.nameResId = nameResId;
    this.flagResId = flagResId;
    this.displayName = displayName;
    this.languages = languages;
    this.mInnerName = displayName;
    this.countryName = displayName;
  }

  /**
   * Returns the first constant whose English name equals name ignoring case, e.g. "united kingdom"
   * gives UNITED_KINGDOM. Null, "" and unknown names give UNDEFINED, never null.
   */
  public static Country fromName (String name) {
    if (TextUtils.isEmpty(name))
      return UNDEFINED;

    // values() returns a fresh array on each call, and the scan is linear, in declaration order.
    for (Country country : Country.values()) {
      // UNDEFINED is excluded explicitly. ANY's empty name cannot match, because an empty name has
      // already returned above.
      if (country != Country.UNDEFINED && country.displayName.equalsIgnoreCase(name)) {
        return country;
      }
    }

    return UNDEFINED;
  }

  /**
   * The country that the server or the database names: the English name, or the same name
   * without spaces and punctuation (getCompactName). Unknown names give UNDEFINED.
   */
  public static Country fromInnerNameString (String name) {
    // The exact English name is tried first, so "Czech Republic" matches here. Only on a miss does
    // the loop try compact names, where "CzechRepublic" or "czechrepublic" gives CZECH_REPUBLIC.
    Country country = fromName(name);
    // The emptiness check keeps null out of the compact comparison. For null or "", the UNDEFINED
    // from fromName is returned directly.
    if (country == UNDEFINED && !TextUtils.isEmpty(name)) {
      for (Country c : Country.values()) {
        // UNDEFINED and ANY both compact to "" and cannot match a non-empty name. NEUTRAL compacts
        // to "Neutral", which fromName has already matched.
        if (c != UNDEFINED && c.getCompactName().equalsIgnoreCase(name)) {
          return c;
        }
      }
    }
    return country;
  }

  /**
   * A plain delegate that gives the same results as fromInnerNameString.
   */
  public static Country fromInnerName (String name) {
    return fromInnerNameString(name);
  }

  /**
   * Countries sorted alphabetically by their localized name, excluding UNDEFINED, ANY and NEUTRAL.
   */
  public static ArrayList<Country> listSorted (Context context) {
    ArrayList<Country> countries = new ArrayList<Country>();
    // The TreeMap keyed by localized name does the sorting. Its keys use String natural order,
    // which compares UTF-16 code units, so uppercase sorts before lowercase and accented letters
    // sort after the plain alphabet rather than by locale collation.
    TreeMap<String, Country> map = new TreeMap<String, Country>();

    for (Country country : Country.values()) {
      if (country != UNDEFINED && country != ANY && country != NEUTRAL) {
        // If two countries resolve to the same localized string, put replaces the earlier entry,
        // and only the later constant in declaration order appears in the list.
        map.put(context.getString(country.nameResId), country);
      }
    }

    // Entries come out in ascending key order. For example, with the strings "Australia" and
    // "Austria", AUSTRALIA precedes AUSTRIA because 'a' < 'i' at the sixth character.
    for (Map.Entry<String, Country> entry : map.entrySet()) {
      countries.add(entry.getValue());
    }

    return countries;
  }

  /** The name the server and the database know the country by. */
  public String getMInnerName () {
    // Returns displayName, the same string stored in mInnerName.
    return displayName;
  }

  public String getCompactName () {
    // Removes every space, comma, hyphen, period and slash while keeping letter case, e.g.
    // "Macedonia, F.Y.R.O." becomes "MacedoniaFYRO" and "Bosnia and Herzegovina" becomes
    // "BosniaandHerzegovina".
    return displayName.replaceAll("[ ,\\-./]", "");
  }
}
