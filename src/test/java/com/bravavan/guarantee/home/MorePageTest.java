/*
 * A Robolectric test that builds the section list from the backend's home.json and opens
 * MorePageActivity with it, as the home menu does. It checks the names on screen and that the grid
 * holds all 6 sections. Clicking the fourth section then opens WebActivity on that product's
 * detail URL with a token parameter.
 */
package com.bravavan.guarantee.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.response.MainDataResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.ArrayList;

public class MorePageTest extends AppTest {

    @Test
    public void allSectionsPageShowsTheServersSectionsAndOpensOne() {
        // the sections the home data gives as AppItemMore
        ArrayList<MainDataResponse.ItemData> sections = new Gson().fromJson(
                backend.<JsonObject>load("home.json", JsonObject.class).get("moreMenus"),
                new TypeToken<ArrayList<MainDataResponse.ItemData>>() { }.getType());
        // The list is passed under "list", the extra the home menu uses.
        MorePageActivity more = launch(MorePageActivity.class, intent(MorePageActivity.class).putExtra("list", sections));
        GridView grid = more.findViewById(R.id.gv_more_page);
        String shown = texts(more.getWindow().getDecorView());
        assertTrue(shown, shown.contains("全部") && shown.contains("投标保函") && shown.contains("活动专区"));
        assertEquals(6, grid.getCount());

        // Position 3 is the fourth section, product P004; the URL ends with an empty or stored
        // token value after TOKEN=.
        grid.performItemClick(null, 3, 3);
        Intent product = nextStarted(more);
        assertEquals(WebActivity.class.getName(), product.getComponent().getClassName());
        assertTrue(product.getStringExtra("url").startsWith("https://api.server.example:65401/api/product/productDetail?PROCODE=P004&TOKEN="));
    }
}
