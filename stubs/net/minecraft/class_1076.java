// Stand-in for the Minecraft client's language manager (LanguageManager), not served here: the code
// of the language the game is set to, en_us until the player picks another.
package net.minecraft;

public class class_1076 {
    private volatile String language = "en_us";

    public String method_4669() {
        return language;
    }

    /** Host side: the player picks a language in the game's language menu. */
    public void setLanguage(String language) {
        this.language = language;
    }
}
