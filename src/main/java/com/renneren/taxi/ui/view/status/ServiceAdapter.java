/*
 * Shows a list of pending services as ServiceItemView children of a given ViewGroup and announces
 * new ones. Construction and rebuild sort the list, then build inserts each view at index 0, so
 * the list's last element ends up at the top, and only the first construction announces that top
 * view. addService adds and announces one view, while removeService and the discard button remove
 * the view and its list entry together. Announcing speaks a summary through the shared
 * MainActivity.tts, plays a sound, vibrates and flashes the view, and confirm taps are forwarded
 * to OnServiceItemClickListener.
 */
package com.renneren.taxi.ui.view.status;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ViewGroup;

import com.renneren.entity.Service;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.util.AddressToText;
import com.renneren.util.BasicRate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ServiceAdapter implements ServiceItemView.OnItemClickListener {

    private DRActivity drActivity;
    private ViewGroup parentView;
    /**
     * The constructor and rebuild store the caller's list by reference, so sorting and removals
     * done here also change the caller's list.
     */
    private List<Service> serviceList = new ArrayList<>();
    private OnServiceItemClickListener onServiceItemClickListener;
    /** The services whose cost getView has scaled, so that a rebuild does not scale it again. */
    private Set<Service> scaledServices = Collections.newSetFromMap(new IdentityHashMap<Service, Boolean>());

    public ServiceAdapter(DRActivity drActivity, ViewGroup parentView, List<Service> serviceList, OnServiceItemClickListener onServiceItemClickListener) {
        this.drActivity = drActivity;
        this.parentView = parentView;
        this.serviceList = serviceList;
        this.onServiceItemClickListener = onServiceItemClickListener;
        // Sorts the caller's list in place by Service's natural order before any view exists, so
        // build already sees the final order.
        Collections.sort(serviceList);
        build(true);
    }

    /**
     * Replaces every child with a fresh view per service. Inserting each at index 0 reverses the
     * order: a sorted list [A, B, C] ends up as children [C, B, A], so child 0, the one announced,
     * backs the list's last element. On an empty list child 0 is null and nothing is announced.
     */
    private void build(boolean notifyFirstService) {
        parentView.removeAllViews();
        for (Service service : serviceList) {
            ServiceItemView serviceItemView = getView(service);
            parentView.addView(serviceItemView, 0);
        }
        ServiceItemView serviceItemView = (ServiceItemView) parentView.getChildAt(0);
        if (serviceItemView != null && notifyFirstService) {
            notifyService(serviceItemView);
        }
    }

    /**
     * For a BASIC service on a premium taxi the cost is scaled in place, so the shown and spoken
     * cost both carry the factor. For example, 100 becomes BasicRate.round(113.3). This runs only
     * the first time a view is built for that service.
     */
    public ServiceItemView getView(Service service) {
        // scaledServices.add comes last in the condition, so only BASIC services on a premium taxi
        // are recorded, and it returns false for an instance already scaled. Because the set is
        // identity based, an equal but separate Service object, such as one from a new download,
        // is scaled again.
        if (service.getType().equals(Service.Type.BASIC) && MainActivity.taxi.isPremium() && scaledServices.add(service)) {
            service.setCost(BasicRate.round(service.getCost() * BasicRate.QUALITY_FACTOR));
        }
        ServiceItemView view = new ServiceItemView(drActivity);
        view.setService(drActivity, service);
        view.setOnItemClickListener(this);
        return view;
    }

    /**
     * The lock only stops two rebuilds from running at once; no other method takes it. A null list
     * keeps the current one, which is sorted again. Passing false means a rebuild never speaks,
     * plays sound or vibrates.
     */
    public synchronized void rebuild(ViewGroup parentView, List<Service> serviceList) {
        this.parentView = parentView;
        if (serviceList != null) {
            this.serviceList = serviceList;
        }
        Collections.sort(this.serviceList);
        build(false);
    }

    public void addService(Service service) {
        if (serviceList == null) serviceList = new ArrayList<>();
        // Duplicates are found with Service.equals, so a service already listed is neither shown
        // twice nor announced again. The new view goes to the top, as in build.
        if (!serviceList.contains(service)) {
            serviceList.add(service);
            ServiceItemView serviceItemView = getView(service);
            parentView.addView(serviceItemView, 0);
            notifyService(serviceItemView);
        }
    }

    /**
     * Matches by id rather than by instance, so a refreshed copy of a service still finds its
     * view. Only the first matching child is removed. A child that fails the cast or has no
     * service is logged and skipped.
     */
    public void removeService(Service service) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            try {
                if (service.getId() == ((ServiceItemView) parentView.getChildAt(i)).getService().getId()) {
                    onItemDiscarded((ServiceItemView) parentView.getChildAt(i));
                    return;
                }
            } catch (Exception e  ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same search as removeService(Service), for callers that hold only the id.
     */
    public void removeService(int serviceId) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            try {
                if (serviceId == ((ServiceItemView) parentView.getChildAt(i)).getService().getId()) {
                    onItemDiscarded((ServiceItemView) parentView.getChildAt(i));
                    return;
                }
            } catch (Exception e  ) {
                e.printStackTrace();
            }
        }
    }

    public int getCount() {
        return serviceList.size();
    }

    /**
     * Positions index the sorted list, which runs opposite to the child order, so getItem(0) backs
     * the bottom view, not the top one.
     */
    public Object getItem(int position) {
        return serviceList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public OnServiceItemClickListener getOnServiceItemClickListener() {
        return onServiceItemClickListener;
    }

    public void setOnServiceItemClickListener(OnServiceItemClickListener onServiceItemClickListener) {
        this.onServiceItemClickListener = onServiceItemClickListener;
    }

    @Override
    public void onItemClicked(ServiceItemView serviceItemView) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            if (serviceItemView == parentView.getChildAt(i)) {
            } else {
            }
        }
    }

    @Override
    public void onItemSelected(ServiceItemView serviceItemView) {
        // A confirm tap on the card; it is ignored while no listener is set.
        if (onServiceItemClickListener != null) onServiceItemClickListener.onServiceItemSelected(serviceItemView.getService());
    }

    @Override
    public void onItemDiscarded(ServiceItemView serviceItemView) {
        // The list entry is removed through Service.equals and the view by identity; any exception
        // is only logged.
        try {
            serviceList.remove(serviceItemView.getService());
            parentView.removeView(serviceItemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cost read here is already scaled, because getView runs before every announcement.
     */
    private void notifyService(ServiceItemView serviceItemView) {
        try {
            drActivity.unlockScreen();
            Service service = serviceItemView.getService();
            // Only BASIC services get a prefix, and Plus wins over Premium. A zero hour count, tip
            // or cost drops its clause, and payment id 0 reads as cash while any other id reads as
            // card. For a BASIC Plus service at ' Calle 5 ' with no tip, cost 50 and payment 0,
            // the text is 'Servicio Plus, Calle 5, costo del servicio 50 pesos, Pago en efectivo.'
            String text = (
                        (
                                (
                                        Service.Type.BASIC.equals(service.getType())) ? (service.isPlus()) ? "Servicio Plus, " : (MainActivity.taxi.isPremium() && service.isPremium()) ? "Servicio Prémium, " : "" : ""
                        ) + (service.getHours() > 0 ? "Servicio por " + service.getHours() + " horas, " : "")
                        + service.getOriginAddress().trim()
                        + (service.getTip() != 0 ? ", propina " + service.getTip() + " pesos" : "")
                        + (service.getCost() != 0 ? ", costo del servicio " + service.getCost() + " pesos" : "")
                        + ", Pago " + ((service.getPaymentId() == 0) ? "en efectivo." : "con tarjeta de crédito.")
            );
            final String finalAddress = AddressToText.toText(text);
            Log.i("notifyService", "text: " + text);
            Log.i("notifyService", "finalAddress: " + finalAddress);
            // MainActivity.tts is shared, so the previous engine is stopped and shut down before a
            // new one replaces it. Without this, two announcements could overlap and the old
            // engine's resources would not be released.
            if (MainActivity.tts != null) {
                MainActivity.tts.stop();
                MainActivity.tts.shutdown();
            }
            MainActivity.tts = new TextToSpeech(drActivity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The listener reads the static field when initialisation finishes, not the
                    // local instance. It speaks only if initialisation did not report ERROR, and
                    // QUEUE_FLUSH drops anything still queued.
                    if (status != TextToSpeech.ERROR) {
                        MainActivity.tts.setLanguage(Locale.getDefault());
                        MainActivity.tts.speak(finalAddress, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            });
            for (int i = 0; i < parentView.getChildCount(); i++) {
                if (serviceItemView == parentView.getChildAt(i)) {
                } else {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so the sound, the one-second vibration and the flash still
        // happen when building or speaking the text throws, for example on a null origin address.
        MediaPlayer mediaPlayer = MediaPlayer.create(drActivity, R.raw.new_service);
        // Released once the sound has played, so that no player is left behind.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
        ((Vibrator) drActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
        serviceItemView.changeButtonBackground();
    }

    public interface OnServiceItemClickListener {
        void onServiceItemSelected(Service service);
    }

}
