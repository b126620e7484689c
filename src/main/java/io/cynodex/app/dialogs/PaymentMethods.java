/*
 * Dialog fragment that lists the PayMethod objects given through setMethods, using a CardAdapter
 * in its read-only mode. Tapping a row passes that PayMethod to the IOnChangeListener, when one is
 * set, and closes the dialog. setMethods has to be called before the view is created, because
 * setupView hands the list to the adapter at that point.
 */
package io.cynodex.app.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import io.cynodex.app.R;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.models.PayMethod;

import java.util.List;

public class PaymentMethods extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "dlgPayMethods";

    private List<PayMethod> payMethodList;
    private ListView list;

    private IOnChangeListener listener;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_payment_methods, container, false);
        getDialog().setTitle(getString(R.string.choose_payment_method));
        setupView(view);
        return view;
    }

    /**
     * Configura las vistas del diálogo
     */
    private void setupView(View view) {
        list = view.findViewById(R.id.lstCards);
        list.setOnItemClickListener(this);
        // The two-argument constructor leaves editable false, so the rows use the non-editable
        // card layout.
        CardAdapter adapter = new CardAdapter(view.getContext(), payMethodList);
        list.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position can index payMethodList directly because the adapter reads this same list
        // object.
        PayMethod itemActivo = payMethodList.get(position);
        Log.d(TAG, "onItemClick: Avisando listener que este es el bueno: " + itemActivo);
        if (listener != null) {
            listener.onChange(itemActivo);
        }

        // The dialog closes after any row tap, whether or not a listener was set.
        dismiss();
    }

    public void setMethods(List<PayMethod> payMethodList) {
        this.payMethodList = payMethodList;
    }

    public void setListener(IOnChangeListener listener) {
        this.listener = listener;
    }


}
