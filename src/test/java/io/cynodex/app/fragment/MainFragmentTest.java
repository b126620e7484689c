package io.cynodex.app.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

public class MainFragmentTest extends AppTestBase {

    @Test
    public void homeShowsNearStoresAndOpensOne() {
        ShadowLog.stream = System.out;
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.findViewById(R.id.content_frame);
        waitFor("near stores", () -> shows(home, "Mercado Central"));
        RecyclerView near = home.findViewById(R.id.recListMainStores);
        System.out.println("near count " + near.getAdapter().getItemCount());
        near.getChildAt(0).findViewById(R.id.card_view_main_store).performClick();
        waitFor("store screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProductsPagerFragment);
    }
}
