/*
 * Checks that the gallery screen, swapped into the navigation host by a fragment transaction,
 * shows the text its view model supplies.
 */
package io.tallerex.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import io.tallerex.MainActivity;
import io.tallerex.R;
import io.tallerex.ui.gallery.GalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    @Test
    public void showsItsViewModelText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow runs the replace synchronously, so the text view already exists when it is
        // looked up.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment_content_main, new GalleryFragment())
                .commitNow();
        assertEquals("This is gallery fragment",
                ((TextView) activity.findViewById(R.id.text_gallery)).getText().toString());
    }
}
