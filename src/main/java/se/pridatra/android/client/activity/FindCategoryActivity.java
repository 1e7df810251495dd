/*
 * Shows the places stored for one category, or sends the user on to a search along the route when
 * no category was passed. putCategory writes the category and a destination into an intent, and
 * onCreate reads the category back under the same extraKey("category") key.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.sound.logging.Logger;

public class FindCategoryActivity  extends LocalSearchBaseActivity {
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set when initialization fails.
        if (!initialize()) {
            return;
        }
        setContentView(R.layout.activity_find_places);
        Category category = loadCategory();
        
        // Without a category (Guidance's "Along the route") the categories open for a search
        // along the route.
        if(null != category)
        {
            setTitle(category.toString());
            showCategory(category);
        }
        else
        {
            Intent intent = IntentReceivers.startActivityWithReceivers(this, FindPlacesActivity.class);
            // The alongRoute flag is set to true on the intent for FindPlacesActivity.
            startActivityForResult(intent.putExtra("alongRoute", true), 0);
        }
        

    }    
    
    private Category loadCategory() {
        Category category = null;
        try
        {
            category = (Category) IntentReceivers.getSerialized(getIntent(), extraKey("category"), Category.class);
        }
        catch(IOException e)
        {
        }
    
        return category;
    }
        
    /**
     * A failed write is only logged, and the destination is still put on the intent through
     * putLocation.
     */
    public static void putCategory(Intent intent, Category c, Destination destination) {
        try {
            IntentReceivers.putSerialized(intent, extraKey("category"), c);
        } catch (IOException e) {
            Logger.DebugLog.error("Failed to put category in intent", e);
        }
        putLocation(intent, destination);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        if (!initialized && !initialize()) {
            return;
        }

      
    }

}
