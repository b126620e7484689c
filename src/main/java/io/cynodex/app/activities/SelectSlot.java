/*
 * Lets the user pick a pickup or delivery time slot for the current cart's store, then returns it
 * to the caller with RESULT_OK as a Serializable "result" extra. onCreate reads the "delivery"
 * flag and an "asapSlot" extra, and setupView wires the views before calling getDays. getDays
 * fetches the store's slots asynchronously and appends up to three SlotDay entries to the shared
 * days list behind the horizontal day adapter. Picking a day sets daySelected and rebuilds the
 * time list through updateDaySlots. Continue returns the chosen time of daySelected, and in
 * delivery mode the ASAP card returns asapSlot instead.
 */
package io.cynodex.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.Slot;
import io.cynodex.app.models.SlotDay;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.models.StoreSlots;
import io.cynodex.app.ui.RVSlotes;
import io.cynodex.app.ui.SlotTimeAdapter;
import io.cynodex.app.utils.YamFormatUtils;
import io.cynodex.app.utils.YamUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SelectSlot extends CustomActivity {

    private StoresService stores;
    private StoreSlots slotes;
    private static final String TAG = "selectSlot";
    /**
     * Shared by reference with daysAdapter: getDays appends to this same list and then notifies
     * the adapter, so assigning a new list object would leave the adapter showing the old one.
     */
    private List<SlotDay> days = new ArrayList<>();
    private RecyclerView rvDays;
    private RVSlotes daysAdapter;
    private ListView listSlots;
    /**
     * Null until the slots response yields at least one day; onClick ignores Continue while it is
     * null.
     */
    private SlotDay daySelected;
    private boolean isDelivery;
    private TextView txtWhenPickupDate;
    private TextView txtAsapSlot;
    private Slot asapSlot;
    private CardView cvAsapSlot;
    private Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_slot);

        stores = new StoresService(this);

        Intent intent = getIntent();
        // A missing extra means pickup mode.
        isDelivery = intent.getBooleanExtra("delivery",false);
        asapSlot = (Slot) intent.getExtras().getSerializable("asapSlot");

        Log.i("OrderTime","asapSlot: "+asapSlot);

        setupView();
    }

    private void setupView(){

        txtWhenPickupDate = findViewById(R.id.txtWhenPickupDate);
        txtAsapSlot = findViewById(R.id.txt_asap_slot);
        cvAsapSlot = findViewById(R.id.card_view_asap_slot);

        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);

        // Hidden by default and shown only in delivery mode, so the card's click listener is
        // registered only in that branch.
        cvAsapSlot.setVisibility(View.GONE);

        if(isDelivery) {
            txtWhenPickupDate.setText(getString(R.string.select_your_time_slot_to_delivery));
            // Formats asapSlot.slotDelivery relative to now into the ASAP label, so delivery mode
            // needs the caller to pass an "asapSlot" extra.
            txtAsapSlot.setText(String.format(Locale.getDefault(),getString(R.string.as_soon_as_posible), YamFormatUtils.DateFromNow(asapSlot.slotDelivery)));
            cvAsapSlot.setVisibility(View.VISIBLE);
            cvAsapSlot.setOnClickListener(this);

        }
        else
            txtWhenPickupDate.setText(getString(R.string.select_your_time_slot_to_pickup));

        rvDays = findViewById(R.id.rvDays);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvDays.setLayoutManager( llm );
        daysAdapter = new RVSlotes(this,days);
        rvDays.setAdapter(daysAdapter);
        // onInterceptTouchEvent returns false, so every touch goes on to the item views and this
        // listener does not change how days are picked.
        rvDays.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });


        listSlots = findViewById(R.id.lstSlots);

        listSlots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter is the one built by updateDaySlots, and the tapped position is
                // stored in it; onClick reads it back from there, and notifyDataSetChanged redraws
                // the rows to show the new selection.
                SlotTimeAdapter adapter = (SlotTimeAdapter) adapterView.getAdapter();
                adapter.setSelected(position);
                view.invalidate();
                adapterView.invalidate();
                adapter.notifyDataSetChanged();
            }
        });

        // Receives the tapped SlotDay; updateDaySlots then installs a fresh adapter, so the time
        // selection resets to that day's first slot.
        daysAdapter.setListener(new IOnChangeListener() {
            @Override
            public void onChange(Object retObj) {
                daySelected = (SlotDay)retObj;
                updateDaySlots();
            }
        });


        // Called last so the adapters and listeners exist before the asynchronous response can
        // arrive.
        getDays();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnContinue){
            if(daySelected == null)
                return;

            Slot slot;

            // The index points into daySelected's slot list, because the current adapter was built
            // from that list.
            int selected = ((SlotTimeAdapter) listSlots.getAdapter()).getSelected();

            // A selection of -1 falls back to the day's first slot.
            if(selected > -1)
                slot = daySelected.getSlots().get(selected);
            else
                slot = daySelected.getSlots().get(0);

            Intent returnIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putSerializable("result", slot);
            returnIntent.putExtras(extras);
            setResult(RESULT_OK,returnIntent);
            finish();
        }else if(view.getId() == R.id.card_view_asap_slot){
            Intent returnIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putSerializable("result", asapSlot);
            returnIntent.putExtras(extras);
            setResult(RESULT_OK,returnIntent);
            finish();
        }

    }

    /**
     * Builds a new adapter for daySelected; setSelected(0) preselects the first slot, so Continue
     * returns index 0 unless the user taps another row.
     */
    private void updateDaySlots(){
       SlotTimeAdapter slotTimeAdapter = new SlotTimeAdapter(this, daySelected.getSlots(), isDelivery);

        listSlots.setAdapter(slotTimeAdapter);
        listSlots.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        slotTimeAdapter.setSelected(0);
    }

    private void getDays(){

        StoreCart storeCart = ApiGlobalInfo.getInstance().getStoreShopCart();
        // The store id comes from the global shop cart; a String passed to the callback is an
        // error message and leaves days empty.
        stores.getSlots(storeCart.id_store, new IOnChangeListener() {
            @Override
            public void onChange(Object retObj) {

                if(retObj instanceof  String){
                    Toast.makeText(SelectSlot.this, "Error: "+retObj, Toast.LENGTH_SHORT).show();
                    return;
                }

                slotes = (StoreSlots)retObj;

                // Dates are taken when the response arrives, so a reply handled on a Monday labels
                // the three groups Monday, Tuesday and Wednesday.
                Date today = new Date();
                Date tomorrow = YamUtils.addDays(today, 1);
                Date after = YamUtils.addDays(today, 2);

                // Absent groups are skipped, so days holds zero to three entries and index 0 is
                // not always today: with hoy null and manana set, days[0] is tomorrow.
                if(slotes.hoy!=null)
                    days.add(new SlotDay(today, slotes.hoy));
                if(slotes.manana!=null)
                    days.add(new SlotDay(tomorrow, slotes.manana));
                if(slotes.pasado!=null)
                    days.add(new SlotDay(after, slotes.pasado));

                // The first available day is selected automatically so the time list is filled
                // without a tap.
                if(!days.isEmpty()) {
                    daySelected = days.get(0);
                    updateDaySlots();
                }

                daysAdapter.notifyDataSetChanged();
            }
        });
    }
}
