/*
 * Holds one help-page question with its answer and passes them through the Serializer byte format.
 * readFrom fills question then answer, and writeTo emits them in that same order, so a written
 * entry reads back unchanged.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** A question of the help pages and its answer. */
public class Faq implements Serializer {
    public String question;
    public String answer;

    public Faq() {
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        question = in.readText();
        answer = in.readText();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(question);
        out.writeText(answer);
    }
}
