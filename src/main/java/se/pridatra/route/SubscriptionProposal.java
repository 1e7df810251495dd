/*
 * Holds one subscription's name, price text, status and the payment methods that can buy it. It
 * serializes them as two texts, an int, then a count followed by each method. readFrom refills the
 * instance in place and reuses the single vector that getPaymentMethods hands out.
 */
package se.pridatra.route;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A subscription: offered in the shop, or held by the user (status 1 is active). price is the
 * text shown, such as "49 SEK".
 */
public class SubscriptionProposal implements Serializer {
    public String name;
    public String price;
    public int status;
    private final Vector<PaymentMethod> paymentMethods = new Vector<PaymentMethod>();

    public Vector<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        name = in.readText();
        price = in.readText();
        status = in.readInt();
        // Clearing stops a re-read from appending to the methods of an earlier read; callers
        // holding the vector see the new contents.
        paymentMethods.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            paymentMethods.add((PaymentMethod) new PaymentMethod().readFrom(in));
        }
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(name);
        out.writeText(price);
        out.writeInt(status);
        out.writeInt(paymentMethods.size());
        for (PaymentMethod m : paymentMethods) {
            m.writeTo(out);
        }
    }
}
