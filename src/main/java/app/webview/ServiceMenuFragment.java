/*
 * Builds a service home screen on WebPageFragment. It shows a business web page backed by
 * DeviceInfoWebBridge, a horizontal strip of three menu icons, back and home buttons, and an
 * animated GIF splash that the base class hides once loading passes 70%. Menu, home and back
 * actions go to the host activity through MenuListener, which onAttach takes from the context;
 * back runs an app update check first. Each resume scrolls the menu to its start and starts a
 * notice fetch.
 */
package app.webview;

import api.WebAppBridge;

import app.notice.NoticeManager;
import app.remote.AppUpdateChecker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import veldedex.seven.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceMenuFragment extends WebPageFragment {


    /**
     * Null until onViewCreated, hence the check in onResume.
     */
    private RecyclerView recyclerView;


    @Override
    public void onResume() {
        super.onResume();

        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }

        NoticeManager noticeManager = new NoticeManager();
        noticeManager.fetchNotices(getActivity(), new NoticeManager.NoticeCallback() {
            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Undoes the base onViewCreated, which hid the content layout. Turning progress off here
        // also hides the bar at once through setShowProgress.
        setLayoutVisible(true);
        setShowProgress(false);

        // BUSINESS makes loadWebView expose a DeviceInfoWebBridge under SEJsInterface instead of
        // the plain WebAppBridge.
        loadWebView(WebAppBridge.ServiceType.BUSINESS);

        setRefreshEnabled(false);

        recyclerView = view.findViewById(R.id.recyclerMenu);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);


        // Stored in the inherited splashImage field, so the base chrome client hides it when
        // progress reaches 70.
        splashImage = view.findViewById(R.id.imageSplash);
        Glide.with(this)
                .asGif()
                .load(R.drawable.bg_ichannel)
                .into(splashImage);

        // Each item's name is the exact string sent to onMenuItemSelected, so the host must match
        // these literals. The adapter shows only the icon, never the name.
        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2("OPENPOINT", R.drawable.ic_openpoint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected("OPENPOINT");
            }
        }));

        menuItems.add(new MenuItem2("iOPENMall", R.drawable.ic_iopenmall, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected("iOPENMall");
            }
        }));

        menuItems.add(new MenuItem2("i預購", R.drawable.ic_iyago, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected("i預購");
            }
        }));

        MenuAdapter adapter = new MenuAdapter(menuItems);
        recyclerView.setAdapter(adapter);

        ImageView btnBack = view.findViewById(R.id.imageBack);
        ImageView btnHome = view.findViewById(R.id.imageHome);
        // BackClickListener is a static nested class that is handed this fragment explicitly.
        btnBack.setOnClickListener(new BackClickListener(this));
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHomeClicked();
            }
        });

        webView.loadUrl("https://www.shop.example/app/index.aspx");
    }

    /**
     * Set in onAttach by casting the context, so a host activity that does not implement
     * MenuListener fails there with a ClassCastException.
     */
    private MenuListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (MenuListener) context;

    }


    public interface MenuListener {

        void onMenuItemSelected(String menuName);

        void onHomeClicked();

        void onBack();
    }

    /**
     * Back runs AppUpdateChecker.checkUpdate first and passes onBack as its completion callback,
     * so leaving the screen depends on that callback being called.
     */
    static class BackClickListener implements View.OnClickListener {
        final ServiceMenuFragment fragment;

        BackClickListener(ServiceMenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            AppUpdateChecker appUpdateChecker = AppUpdateChecker.getInstance();
            Context context = this.fragment.getActivity();
            appUpdateChecker.checkUpdate(context, () -> this.fragment.listener.onBack());
        }
    }

    /**
     * Binds each MenuItem2 by position, setting its icon and click listener on the row. The list
     * is kept by reference, not copied.
     */
    public static class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

        private final List<MenuItem2> items;

        public MenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_service_menu, parent, false);
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
            MenuItem2 item = items.get(position);

            holder.icon.setImageResource(item.iconRes);
            holder.itemView.setOnClickListener(item.clickListener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class MenuViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;

            public MenuViewHolder(@NonNull View view) {
                super(view);

                icon = view.findViewById(R.id.imageMenu);

            }
        }
    }

    /**
     * A non-static inner class, so each item holds a reference to the fragment. Its private fields
     * are still readable by MenuAdapter because both are nested in ServiceMenuFragment.
     */
    public class MenuItem2 {
        private final String name;
        private final int iconRes;
        private final View.OnClickListener clickListener;

        public MenuItem2(String name, int iconRes, View.OnClickListener clickListener) {
            this.name = name;
            this.iconRes = iconRes;
            this.clickListener = clickListener;
        }
    }
}
