/*
 * Holds one payment option's type, price and texts, and passes them through the Serializer byte
 * format. readFrom and writeTo walk the same sequence: two ints, type then price, followed by
 * eleven texts from header to orderId. Adding or reordering a field means changing both methods
 * together.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A way to pay for a subscription. type 0 only shows the message, 11 buys at once, others ask
 * first with confirmMessage. price is in the smallest unit of the currency; 0 is free.
 */
public class PaymentMethod implements Serializer {
    public int type;
    /**
     * In a currency counted in hundredths, 4900 stands for 49.00. As an int, a price can reach
     * about 2.1 billion of these units.
     */
    public int price;
    public String header;
    public String message;
    public String confirmMessage;
    public String introText;
    public String productCode;
    public String placeholderValue;
    public String itemId;
    public String payload;
    public String url;
    public String sku;
    public String orderId;

    public PaymentMethod() {
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        type = in.readInt();
        price = in.readInt();
        header = in.readText();
        message = in.readText();
        confirmMessage = in.readText();
        introText = in.readText();
        productCode = in.readText();
        placeholderValue = in.readText();
        itemId = in.readText();
        payload = in.readText();
        url = in.readText();
        sku = in.readText();
        orderId = in.readText();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        // Type and price go first, as ints, ahead of every text, to match the first two reads in
        // readFrom.
        out.writeInt(type);
        out.writeInt(price);
        out.writeText(header);
        out.writeText(message);
        out.writeText(confirmMessage);
        out.writeText(introText);
        out.writeText(productCode);
        out.writeText(placeholderValue);
        out.writeText(itemId);
        out.writeText(payload);
        out.writeText(url);
        out.writeText(sku);
        out.writeText(orderId);
    }
}
