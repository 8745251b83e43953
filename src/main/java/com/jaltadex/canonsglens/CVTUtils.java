/*
 * Static helpers that read and rewrite a language prefix in a path's last component, meaning the
 * part before an underscore at index 0 to 3, such as "fr" in "/book/fr_p1.html". The rewriting
 * helpers swap that prefix for the current language, a given one or "en", and keep the rest of the
 * path.
 */
package com.jaltadex.canonsglens;

public class CVTUtils {

    public static String lastPathComponent(String path) {
        String retVal = null;

        // A path with no slash, such as "p1.html", or one ending in a slash yields null rather
        // than a name.
        int lastSlash = path.lastIndexOf('/');
        if(lastSlash != -1) {
            lastSlash++; // go to the start of the last component, not the slash
            if(lastSlash < path.length()) {
                retVal = path.substring(lastSlash);
            }
        }
        return retVal;
    }


    public static String languagePrefixOfPath(String path) {
        String retVal = null;

        String lastPathComponent = CVTUtils.lastPathComponent(path);

        // Example: "/book/fr_p1.html" has component "fr_p1.html" with the underscore at 2, giving
        // "fr". Components of 3 or fewer characters, underscores past index 3, and prefixes that
        // are empty or contain a digit, such as "_a.html" or "12_a.html", all give null.
        if((lastPathComponent != null) && (lastPathComponent.length() > 3) ) {
            int index = lastPathComponent.indexOf("_");
            if(index == -1) {
                retVal = null;
            }
            else if(index > 3) {
                retVal = null;
            }
            else {
                retVal = lastPathComponent.substring(0, index);
                if(CVTUtils.stringIsAllDigits(retVal)) {
                    retVal = null;
                }
            }
        }

        return retVal;
    }


    public static String pathWithCurrentLanguageForPath(String path) {
        String retVal = path;

        String lastPathComponent = CVTUtils.lastPathComponent(path);

        if((lastPathComponent != null) && (lastPathComponent.length() > 3)) {
            int index = lastPathComponent.indexOf("_");
            // A short or slashless name returns the path unchanged, but a component with no
            // underscore or one past index 3 returns null.
            if(index == -1) {
                retVal = null;
            }
            else if (index > 3) {
                retVal = null;
            }
            else {
                String language = lastPathComponent.substring(0, index);
                if(CVTUtils.stringIsAllDigits(language)) {
                    retVal = path;
                }
                else {
                    String currentLanguage = CanonSGLens.instance.getCurrentLanguage();

                    // Example with current language "de": "/book/fr_p1.html" becomes
                    // "/book/de_p1.html", keeping everything up to the last slash. The same
                    // prefix, or a null current language, leaves the path unchanged.
                    if ((language != null) && (currentLanguage != null) && !currentLanguage.equals(language)) {
                        String startOfPath = path.substring(0, path.length() - lastPathComponent.length());
                        String endOfLastPathComponent = lastPathComponent.substring(index);

                        String newLastPathComponent = currentLanguage + endOfLastPathComponent;

                        retVal = startOfPath + newLastPathComponent;
                    }
                }
            }
        }

        return retVal;
    }


    public static String pathWithSpecificLanguageForPath(String languagePrefix, String path) {
        String retVal = path;

        // A null path returns null. Otherwise it follows pathWithCurrentLanguageForPath using the
        // given prefix, and a null prefix leaves the path unchanged.
        if(path != null) {
            String lastPathComponent = CVTUtils.lastPathComponent(path);

            if ((lastPathComponent != null) && (lastPathComponent.length() > 3))
            {
                int index = lastPathComponent.indexOf("_");
                if (index == -1) {
                    retVal = null;
                }
                else if (index > 3) {
                    retVal = null;
                }
                else {
                    String language = lastPathComponent.substring(0, index);
                    if (CVTUtils.stringIsAllDigits(language)) {
                        retVal = path;
                    } else if ((language != null) && (languagePrefix != null) && !languagePrefix.equals(language)) {
                        String startOfPath = path.substring(0, path.length() - lastPathComponent.length());
                        String endOfLastPathComponent = lastPathComponent.substring(index);

                        String newLastPathComponent = languagePrefix + endOfLastPathComponent;

                        retVal = startOfPath + newLastPathComponent;
                    }
                }
            }
        }

        return retVal;
    }


    public static String pathWithEnglishLanguageForPath(String path) {
        String retVal = path;

        if(path != null) {
            String lastPathComponent = CVTUtils.lastPathComponent(path);

            if ((lastPathComponent != null) && (lastPathComponent.length() > 3))
            {
                int index = lastPathComponent.indexOf("_");
                if (index == -1) {
                    retVal = null;
                }
                else if (index > 3) {
                    retVal = null;
                }
                else {
                    String language = lastPathComponent.substring(0, index);
                    if(CVTUtils.stringIsAllDigits(language)) {
                        retVal = path;
                    }
                    else if ((language != null) && !language.equals("en")) {
                        String startOfPath = path.substring(0, path.length() - lastPathComponent.length());
                        String endOfLastPathComponent = lastPathComponent.substring(index);

                        String newLastPathComponent = "en" + endOfLastPathComponent;

                        retVal = startOfPath + newLastPathComponent;
                    }
                }
            }
        }

        return retVal;
    }


    // returns true when the string is empty or contains any digit
    public static boolean stringIsAllDigits(String str) {
        boolean retVal = false;

        if(str != null) {
            // String.matches must cover the whole string and the pattern needs at least one
            // non-digit. So "fr" gives noDigits true and a result of false, while "f1" or "" gives
            // true.
            boolean noDigits = str.matches("[^0-9]++");
            if(noDigits == false) {
                retVal = true;
            }
        }

        return retVal;
    }
}
