package se.pridatra.sound;

/** What the client offers in a language: its spoken sounds, units and clock. */
public final class ClientCapabilities {
    public final String soundLanguage;
    public final String soundFolder;
    public final boolean hasImperialUnits;
    public final boolean has12hClock;
    public final boolean supportsTts;

    public ClientCapabilities(String language) {
        soundLanguage = language;
        soundFolder = language;
        hasImperialUnits = has12hClock = language.equals("en");
        supportsTts = true;
    }
}
