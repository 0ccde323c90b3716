/*
 * Turns a language code into a display name by looking it up in a fixed table of code and name
 * pairs. When no row matches, the code itself is returned.
 */
package se.dradedex.util;

public class LanguageMapper {
	/**
	 * Each row is {code, name}. Region and script variants are written with either an underscore
	 * or a hyphen, and each spelling is its own key, so "pt_PT" and "pt-PT" are not
	 * interchangeable.
	 */
	private static final String[][] langs = {
        {"ab","аҧсуа бызшәа"},
        {"af","Afrikaans"},
        {"sq","shqip"},
        {"am","አማርኛ"},
        {"ar","العربية"},
        {"hy","Հայերեն"},
        {"az","azərbaycan"},
        {"bm","Bamanankan"},
        {"en","English"},
        {"eu","euskera"},
        {"be","Беларуская"},
        {"bg","Български"},
        {"ca","Català"},
        {"zh","中文"},
        {"zh_CN","简体中文"},
        {"zh_TW","繁體中文"},
        {"zh-Hans","简体中文"},
        {"zh-Hant","繁體中文"},
        {"hr","Hrvatski"},
        {"cs","čeština"},
        {"da","Dansk"},
        {"nl","Nederlands"},
        {"et","Eesti"},
        {"ee","Ɛʋɛ"},
        {"fi","suomi"},
        {"fr","français"},
        {"fr-CA", "français canadien"},
        {"ff","Fulfulde, Pulaar, Pular"},
        {"gl","Galego"},
        {"ka",""},
        {"de","Deutsch"},
        {"el","Ελληνικά"},
        {"ha","Hausa"},
        {"he","עברית"},
        {"hi","हिंदी"},
        {"hu","Magyar"},
        {"is","Íslenska "},
        {"id","Bahasa indonesia"},
        {"ga","Gaeilge"},
        {"it","italiano"},
        {"ja","日本語"},
        {"kn","ಕನ್ನಡ"},
        {"kk","Қазақ"},
        {"rw","Kinyarwanda"},
        {"ky","Кыргыз"},
        {"rn","Kirundi"},
        {"ko","한국어"},
        {"lv","Latviešu"},
        {"lt","Lietuviškai"},
        {"luo","Dholuo"},
        {"mk","Македонски"},
        {"ms","Bahasa melayu"},
        {"mt","Malti"},
        {"no","Norsk"},
        {"ps"," پښتو"},
        {"fa","فارسی"},
        {"pl","Polski"},
        {"pt","português"},
        {"pt_PT","português (Portugal)"},
        {"pt-BR","português brasileiro"},
        {"ro","Română"},
        {"?","Rumantsch"},
        {"ru","Pycc\u0138\u0438\u0439"},
        {"sr","Српски"},
        {"sh","Srpski (latinica)"},
        {"so","Somali"},
        {"es","Español"},
        {"sk","Slovenčina"},
        {"sl","Slovenščina"},
        {"sw","Kiswahili"},
        {"sv","svenska"},
        {"te","తెలుగు"},
        {"th","ภาษาไทย"},
        {"tr","T\u03cbrk\u00e7e"},
        {"uk","Українська"},
        {"ur","اردو"},
        {"uz","o'zbek"},
        {"vi","Ti\u00ea\u0301ng Vi\u00ea\u0323t"},
        {"cy","Cymraeg"},
        {"wo","Wolof"},
        {"xs","isiXhosa"},
        {"yo","Yorùbá"},
        {"zu","isiZulu"},
    };

	/**
	 * Scans the rows in order and returns the name from the first row whose code equals iso2
	 * exactly. The match is case-sensitive, so "SV" misses "sv". A null argument throws
	 * NullPointerException because iso2.equals is called on it.
	 */
	public static String getFullName(String iso2) {
		for (String[] lang : langs) {
			if (iso2.equals(lang[0])) return lang[1];
		}
                // An unknown code comes back as given, e.g. "xx" yields "xx", so a non-null input
                // always gets a non-null label.
                return iso2;
	}
}
