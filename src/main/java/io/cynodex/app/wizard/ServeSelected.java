/*
 * Builds the summary card for the chosen Serve, with its cost, title and icon. getView inflates
 * the layout and binds the widgets once. updateView can then be called again with any Serve to
 * rewrite the same widgets.
 */
package io.cynodex.app.wizard;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.utils.YamFormatUtils;

public class ServeSelected {

    private final Context context;
    private TextView txtCostService;
    private TextView tvSelectedMethod;
    private ImageView imgCurrentServe;

    private ImagesService images;

    public ServeSelected(Context context) {

        this.context = context;

        this.images = new ImagesService(this.context);


    }

    /**
     * Must run before updateView, which writes into the widgets bound here.
     */
    public View getView(Serve serve) {
        View view = View.inflate(context, R.layout.serve_selected, null);
        this.setupView(view, serve);
        return view;
    }

    private void setupView(View view, Serve serve) {

        txtCostService = view.findViewById(R.id.txt_cost_service);
        tvSelectedMethod = view.findViewById(R.id.tv_selected_method);
        imgCurrentServe = view.findViewById(R.id.imgCurrentServe);





        this.updateView(serve);
    }

    public void updateView(Serve serve){
        // A cost of exactly 0 shows the "free" string. Any other cost is cast to float and
        // formatted as money, so 12.5 goes through getMoney(12.5f).
        txtCostService.setText(serve.getCost() == 0 ? context.getString(R.string.free) : YamFormatUtils.getMoney((float) serve.getCost()));
        tvSelectedMethod.setText(context.getString(serve.getTitle()));
        // The icon path from getImage is joined onto the resources host directory and loaded as an
        // SVG into the image view.
        this.images.loadSvg(App.getResourcesHostDir() + serve.getImage(), imgCurrentServe);
    }


}
