/*
 * Shows the progress of one order, whose id comes from the fragment arguments, as a timeline of
 * steps plus a horizontal list of its missing items. setupView builds both lists and makes the
 * first request; each response stores the order, builds the steps on the first response, or
 * re-marks them on later ones, and then refreshes the missing items. After onResume,
 * refreshRunnable requests the order again every 10 seconds until the stored order is cancelled,
 * incomplete or picked up. onPause stops this loop. The stored order, timelineEvents and isPaused
 * are the state these paths share.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.OrderMapActivity;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.OrdersService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Order;
import io.cynodex.app.models.OrderItem;
import io.cynodex.app.models.TimelineEvent;
import io.cynodex.app.ui.RVMissingItemsAdapter;
import io.cynodex.app.ui.RVTimelineAdapter;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderTimelineFragment extends CustomFragment {
   public static final int SHOW_TIMELINE_ORDER = 2003;
   private static final String TAG = "OrderTimelineFrag";
   /**
    * Runs refreshRunnable; onPause removes any pending run of it.
    */
   private final Handler handler = new Handler();
   private View view;
   private Context mContext;
   private RecyclerView rvMissingItems;
   private RVTimelineAdapter mAdapter;
   /**
    * Stays empty until the first response with an order, so its size decides whether the steps are
    * built or only re-marked.
    */
   private ArrayList<TimelineEvent> timelineEvents = new ArrayList<>();
   /**
    * Lets a run that was already posted exit when it fires after onPause.
    */
   private boolean isPaused = false;
   /**
    * Stays 0 when the fragment has no arguments or the key is absent.
    */
   private int orderId;
   private TextView txtOrderId;
   private TextView txtOrderCode;
   private TextView txtOrderStatus;
   private TextView txtOrderTotal;
   private Order order;
   private RVMissingItemsAdapter missingAdapter;
   private final Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         // A detached or hidden fragment ends the loop without posting again; only onResume starts
         // it again.
         if ((!isDetached()) && (isVisible())) {
            // El fragment esta adjunto y visible
            if (isPaused) {
               return;
            }
            getOrder();

            // The check reads whatever order is stored when the run executes, so a null order (no
            // response yet) also ends the loop until the next onResume.
            if (order != null && (!order.order_status.equals("cancelled") && !order.order_status.equals("incomplete") && !order.order_status.equals("picked up"))) {
               handler.postDelayed(this, 10000);
            }
         }
      }
   };

   public OrderTimelineFragment() {
      // Required empty public constructor
   }

   public static OrderTimelineFragment newInstance() {
      return new OrderTimelineFragment();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d(TAG, "onCreate: ");
      if (getArguments() != null) {
         orderId = getArguments().getInt("orderId", 0);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.d(TAG, "onCreateView: ");
      // Inflate the layout for this fragment
      if (view == null) {
         view = inflater.inflate(R.layout.fragment_order_timeline, container, false);
         setupView(view);
      }
      return view;
   }

   /**
    * Configura los componentes del Fragment
    *
    * @param view vista
    */
   private void setupView(View view) {
      // Reads the field rather than the parameter; both hold the same inflated view because the
      // field is assigned just before this call.
      mContext = this.view.getContext();
      RecyclerView itemsList;
      txtOrderId = this.view.findViewById(R.id.txt_order_id);
      txtOrderCode = this.view.findViewById(R.id.txt_order_code);
      txtOrderStatus = this.view.findViewById(R.id.txt_order_status);
      txtOrderTotal = this.view.findViewById(R.id.txt_order_total);

      Button btnShowMap = this.view.findViewById(R.id.btn_show_map);
      Button btnShowDetails = this.view.findViewById(R.id.btn_show_details);

      itemsList = this.view.findViewById(R.id.itemsList);

      LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
      itemsList.setLayoutManager(layoutManager);
      mAdapter = new RVTimelineAdapter(mContext);
      itemsList.setAdapter(mAdapter);

      rvMissingItems = this.view.findViewById(R.id.rv_missing_items);
      LinearLayoutManager itemsLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
      rvMissingItems.setLayoutManager(itemsLayoutManager);
      missingAdapter = new RVMissingItemsAdapter(mContext, this);

      rvMissingItems.setAdapter(missingAdapter);

      // Both buttons route to this fragment's onClick.
      btnShowMap.setOnClickListener(this);
      btnShowDetails.setOnClickListener(this);
      // Runs after both adapters exist, because the response callback writes to them.
      getOrder();
   }

   /**
    * Obtener la orden desde el API
    */
   private void getOrder() {
      Log.i(TAG, "getOrder");
      OrdersService orders = new OrdersService(getContext());
      IApiResponseListener listener = new IApiResponseListener() {
         @Override
         public void onApiActionResponse(ApiResult result) {
            // Si estamos no en esta vista, no actualizamos nada
            if ((isDetached()) || (!isVisible())) return;

            // A response without an order leaves the stored order and the timeline unchanged.
            if (result.orderInfo == null) {
               return;
            }
            order = result.orderInfo;
            if (timelineEvents.size() < 1) {
               txtOrderId.setText(String.valueOf(order.id_order));
               txtOrderCode.setText(String.valueOf(order.order_code));
               txtOrderTotal.setText(YamFormatUtils.getMoney(order.total));
               setOrderStatuses(order);
            } else {
               updateOrderStatuses(timelineEvents, order);
            }
            // Runs on every response, so marking an item missing or not shows up on the next poll
            // or refetch.
            checkMissingItems();
         }

         @Override
         public void onApiActionResponseError(String message) {

         }
      };
      orders.getOrder(orderId, listener);
   }

   /**
    * Establecer los estados del pedido!
    *
    * @param order Orden
    */
   private void setOrderStatuses(Order order) {
      // Step types 1 to 6 must match the codes returned by getStatus, because updateOrderStatuses
      // compares them directly.
      timelineEvents.add(new TimelineEvent(1, getString(R.string.acceptance), getString(R.string.waitin_acceptance), R.drawable.ic_access_time_black_24dp));
      timelineEvents.add(new TimelineEvent(2, getString(R.string.fulfilling), getString(R.string.working_your_items), R.drawable.products));
      timelineEvents.add(new TimelineEvent(3, getString(R.string.ready), getString(R.string.your_order_is_ready), R.drawable.ic_pickup));
      // A pickup order gets four steps (1, 2, 3, 6), and a delivery order gets all six.
      if (order.serveType.equals("delivery")) {
         timelineEvents.add(new TimelineEvent(4, getString(R.string.on_the_way), getString(R.string.your_order_is_on_the_way), R.drawable.ic_delivery));
         timelineEvents.add(new TimelineEvent(5, getString(R.string.order_arrived), getString(R.string.the_order_has_arrived), R.drawable.ic_home));
      }
      timelineEvents.add(new TimelineEvent(6, getString(R.string.completed), getString(R.string.your_order_has_been_delivered), R.drawable.ic_plus));
      // Invertimos la lista y actualizamos el fragment
      Collections.sort(timelineEvents, new Comparator<TimelineEvent>() {
         @Override
         public int compare(TimelineEvent s1, TimelineEvent s2) {
            // Compares s2 against s1, so the types run in descending order, such as 6, 3, 2, 1 for
            // pickup, with the final step at the top.
            return Integer.compare(s2.type, s1.type);
         }
      });
      // Gives the adapter the same list object, so updateOrderStatuses can change its flags in
      // place and only needs to notify.
      mAdapter.setItems(timelineEvents);
      // Obtenemos el estado actual:
      updateOrderStatuses(timelineEvents, order);
   }


   /**
    * Actualizar los estados de la orden
    *
    * @param list        Lista de eventos
    * @param order Orden
    */
   private void updateOrderStatuses(ArrayList<TimelineEvent> list, Order order) {
      Log.d(TAG, "updateOrderStatuses:");
      // Status is derived from the order field, not the order parameter; both refer to the same
      // object when called from the callback.
      int status = getStatus();
      txtOrderStatus.setText(getStatusText(status));
      // Example for pickup with status 3: step 6 is left as is, step 3 becomes active, and steps 2
      // and 1 become done and inactive. Status 0 matches no step and changes nothing. Flags are
      // only ever set here, never cleared, so a step stays done once marked.
      for (int i = 0; i < list.size(); i++) {
         // The last step is marked done rather than active once reached, so a completed order
         // shows no current step.
         if ((list.get(i).type == 6) && (list.get(i).type == status)) {
            // Pedido entregado
            list.get(i).done = true;
            list.get(i).active = false;
         } else if (list.get(i).type < status) {
            // Marcar como terminado
            list.get(i).done = true;
            list.get(i).active = false;
         } else {
            if (list.get(i).type == status) {
               // Marcar como actual
               list.get(i).active = true;
            }
         }
      }
      mAdapter.notifyDataSetChanged();
   }

   /**
    * Obtener el estado actual de la orden
    *
    * @return estado actual
    */
   private int getStatus() {
      // The branches are checked in order, so the first one that matches wins. A ready order with
      // delivery_status 1 gives 4 even for pickup, where step 4 is absent, and then steps 1 to 3
      // become done with none active.
      if (order.acceptance.equals("waiting") && order.order_status.equals("pending"))
         return 1;
      else if (order.acceptance.equals("accepted") && (order.order_status.equals("pending") || order.order_status.equals("in progress")))
         // Estado 2. En progreso
         return 2;
      else if (order.order_status.equals("ready") && (order.delivery_status == 0))
         // Pedido listo en el local
         return 3;
      else if (order.order_status.equals("ready") && order.delivery_status == 1)
         // Pedido en camino
         return 4;
      else if (order.order_status.equals("ready") && order.delivery_status == 2)
         // Pedido llegó
         return 5;
      else if (order.order_status.equals("picked up"))
         // Pedido entregado
         return 6;
      else {
         // Covers cancelled, incomplete, and any combination not listed above; getStatusText shows
         // it as pending.
         return 0;
      }
   }

   /**
    * Obtener el texto(estado) actual para mostrarlo en el fragment...
    *
    * @param status estado actual
    * @return estado actual en texto
    */
   private String getStatusText(int status) {
      int txtId;
      // 0 and any other unlisted value fall through to the pending text.
      switch (status) {
         case 2:
            txtId = R.string.status_in_progress;
            break;
         case 3:
            txtId = R.string.status_ready;
            break;
         case 4:
            txtId = R.string.on_the_way;
            break;
         case 5:
            txtId = R.string.the_order_has_arrived;
            break;
         case 6:
            txtId = R.string.completed;
            break;
         case 1:
            txtId = R.string.waiting_acceptance;
            break;
         default:
            // Pendiente
            txtId = R.string.status_pending;
      }
      // Relies on mContext, which setupView assigns.
      return mContext.getString(txtId);
   }

   /**
    * Chequear los items faltantes de la orden
    */
   private void checkMissingItems() {
      List<OrderItem> missing = new ArrayList<>();
      for (OrderItem item : order.items) {
         if (item.missing) {
            missing.add(item);
         }
      }
      // An order with no missing items clears the adapter and hides the list, so items from
      // earlier responses are not left on screen.
      if (missing.size() < 1) {
         missingAdapter.clearItems();
         rvMissingItems.setVisibility(View.GONE);
      } else {
         rvMissingItems.setVisibility(View.VISIBLE);
         missingAdapter.setItems(missing);
      }
   }

   /**
    * Fetches the order again; the response then rebuilds the missing list and re-marks the steps.
    */
   public void onMissingItemChange() {
      getOrder();
   }

   @Override
   public void onClick(View view) {
      // Both actions need a received order and do nothing before the first response.
      if (view.getId() == R.id.btn_show_map) {
         // Mostrar el mapa de la tienda a la orden
         if (order == null) return;
         openMap();
      } else if (view.getId() == R.id.btn_show_details) {
         Bundle bundle = new Bundle();
         if (order == null) return;
         // The id goes under the key "orderId" in the command bundle.
         bundle.putSerializable("orderId", order.id_order);
         App.getApp().postCommand(OrderDetailsFragment.SHOW_ORDER_DETAILS, bundle);
      }
   }

   /**
    * Mostrar mapa de la orden
    */
   private void openMap() {
      Intent intent = new Intent(getActivity(), OrderMapActivity.class);
      // The map activity gets only the order id under "orderId".
      intent.putExtra("orderId", order.id_order);
      startActivity(intent);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Paramos el refresh...
      Log.d(TAG, "onPause: ");
      // Set before removing callbacks, so a run already under way when the fragment pauses still
      // returns without fetching.
      isPaused = true;
      handler.removeCallbacks(refreshRunnable);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Reanudamos el refresh...
      Log.d(TAG, "onResume: ");
      isPaused = false;
      // The first poll comes 10 seconds after resuming; the initial fetch already happened in
      // setupView.
      handler.postDelayed(refreshRunnable, 10000);
   }

}
