package se.pridatra.sound.net;

/** Receives timer and server events, by event code. */
public interface ShopEventListener {
    void onEvent(short code, Object data);
}
