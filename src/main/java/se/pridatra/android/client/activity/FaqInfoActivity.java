/*
 * Shows one FAQ entry whose text arrives as the "answer" extra set by putAnswer, splitting it into
 * a question, a header label and the answer body.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import junit.framework.Assert;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.logging.Logger.DebugLog;

public class FaqInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ensureInitialized()) {

            setContentView(R.layout.activity_faq_info);
            setTitle(getString(R.string.BUTTON_HELP));

            String answer = getIntent().getStringExtra("answer");
            Assert.assertNotNull(answer);

            if ( answer != null) {
                DebugLog.log(answer);

                // Expects text like "Q?<b>Label</b>\nBody": splitting on <b> gives "Q?" and
                // "Label</b>\nBody", and splitting the second part on "</b>\n" gives header
                // "Label" and body "Body".
                String[] splitQuestion = answer.split("<b>");
                String[] splitAnswer = splitQuestion[1].split("</b>\n");

                ((TextView) findViewById(R.id.faq_question)).setText(splitQuestion[0].trim());
                ((TextView) ((LinearLayout) findViewById(R.id.faq_label)).findViewById(R.id.headerTextView)).setText(splitAnswer[0]);
                ((TextView) findViewById(R.id.faq_answer)).setText(splitAnswer[1]);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!initialized && !ensureInitialized()) {
            return;
        }
    }

    /**
     * Stores the string under the same key onCreate reads, so callers need not know the key.
     */
    public static void putAnswer(Intent intent, String answer) {
        intent.putExtra("answer", answer);
    }

}
