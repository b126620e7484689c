/*
 * Activity that shows the "items" string array from its launching intent as a list and puts the
 * "title" extra in the action bar, with the Up button enabled.
 */
package io.cynodex.app.dialogs;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.cynodex.app.R;
import io.cynodex.app.custom.CustomActivity;

public class SelectDialog extends CustomActivity {
    private String[] items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dialog);

        Bundle bundle = getIntent().getExtras();
        String title = "";

        // Without extras, items stays null and title keeps its initial value; both come only from
        // the bundle.
        if (bundle != null) {
            items = bundle.getStringArray("items");
            title = bundle.getString("title");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        setupView();
    }

    private void setupView() {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, items);
        ListView list = findViewById(R.id.lstSelectCategory);
        list.setAdapter(adapter);
    }
}
