/*
 * Backs a bottom sheet that loads saved page names from PageDatabase into a title list headed by
 * two fixed rows, then opens, inspects or removes entries on tap or swipe. setupDialog fills the
 * list and attaches an ItemTouchHelper. The adapter tracks pending removals by title in
 * pendingPages, with one Handler runnable per title in pendingRemovals. removePage writes through
 * to the store, saves the database, resets NavigationSliceProvider and shrinks the list through a
 * ValueAnimator. All list state lives in fields of the fragment that the inner adapter shares.
 */
package apps.r.compass;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bottom sheet listing two fixed rows (enter coordinates, search an address), then the stored page
 * titles. A left swipe queues a removal that is committed after 3 s unless undone, and any still
 * queued are committed on dismiss.
 */
public class PageListSheet extends BottomSheetDialogFragment {
    /**
     * Loaded in setupDialog; removePage edits it and database.save persists the change.
     */
    private PageStore pageStore;
    private PageDatabase database;
    /**
     * Pages removed since the sheet opened; animateListHeight uses it to compute the target
     * height.
     */
    private int removedCount = 0;
    private ArrayList<String> pages;
    private PageAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set in onDismiss so that a timed commit still queued does nothing. commitAllPendingRemovals
     * calls removePage directly and is not blocked by it.
     */
    private boolean dismissed = false;
    /**
     * List height measured at the first removal, used as the base for every later shrink.
     */
    private int fullHeight;
    private ValueAnimator heightAnimator;
    /**
     * Captured in setupDialog; used for colors and to reach CompassActivity's fragment.
     */
    private Activity activity;

    /**
     * Called on every animation frame; writes the animated int into the list's layout height.
     */
    private void setListHeight(ValueAnimator animator) {
        int h = (int) animator.getAnimatedValue();

        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = h;
        recyclerView.setLayoutParams(layoutParams);
    }

    private void attachSwipeToDelete() {
        // swipe directions: left or right
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                PageAdapter adapter = (PageAdapter) recyclerView.getAdapter();
                // Left marks the row for delayed removal. Right goes to showPageInfo, which opens
                // the place's info dialog through the fragment and leaves any mark in place.
                if (swipeDir == ItemTouchHelper.LEFT) {
                    adapter.markPendingRemoval(position);
                } else if (swipeDir == ItemTouchHelper.RIGHT) {
                    adapter.showPageInfo(position);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                PageAdapter adapter = (PageAdapter) recyclerView.getAdapter();
                // Rows 0 and 1 are the fixed entries and cannot be swiped, and neither can a row
                // already waiting for removal; returning 0 disables both directions.
                if (adapter.isPendingRemoval(position) || position == 0 || position == 1) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                PageViewHolder h = ((PageViewHolder) viewHolder);
                RelativeLayout background = h.backgroundLayout;
                // onChildDraw moves only backgroundLayout, so only that view is reset here.
                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(background);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                PageViewHolder h = ((PageViewHolder) viewHolder);
                RelativeLayout background = h.backgroundLayout;
                RelativeLayout content = h.contentLayout;
                // A left drag (dX at or below 0) shows the pin image on the light color, and a
                // right drag shows the unpin image on the elevation color. The default UI util
                // then translates backgroundLayout by dX.
                if (dX <= 0) {
                    content.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundLight));
                    content.findViewById(R.id.pinImage).setVisibility(View.VISIBLE);
                    content.findViewById(R.id.unpinImage).setVisibility(View.INVISIBLE);
                } else {
                    content.setBackgroundColor(ContextCompat.getColor(activity, R.color.bottomNavigationElevation));
                    content.findViewById(R.id.unpinImage).setVisibility(View.VISIBLE);
                    content.findViewById(R.id.pinImage).setVisibility(View.INVISIBLE);
                }
                ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, background, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                PageViewHolder h = ((PageViewHolder) viewHolder);
                RelativeLayout background = h.backgroundLayout;
                ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, background, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Reordering is not supported; only swipes are handled.
                return false;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * On the first removal this records the current height as fullHeight; on later ones it cancels
     * the running animation instead. The target is fullHeight minus removedCount rows, each
     * measured from child 0 plus its bottom divider. Example: 50-pixel rows with 1-pixel dividers
     * in a 600-pixel list animate to 498 after two removals, with a 300 ms delay and a 500 ms
     * duration.
     */
    private void animateListHeight() {
        if (removedCount == 1) {
            fullHeight = recyclerView.getMeasuredHeight();
        } else if (heightAnimator != null) {
            heightAnimator.cancel();
        }

        final int height = fullHeight - removedCount * (recyclerView.getChildAt(0).getMeasuredHeight() + recyclerView.getLayoutManager().getBottomDecorationHeight(recyclerView.getChildAt(0)));
        heightAnimator = ValueAnimator.ofInt(recyclerView.getMeasuredHeight(), height);
        heightAnimator.addUpdateListener(animator -> setListHeight(animator));
        heightAnimator.setStartDelay(300);
        heightAnimator.setDuration(500);
        heightAnimator.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
        adapter.commitAllPendingRemovals();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        activity = getActivity();
        View contentView = View.inflate(getContext(), R.layout.dialog_list, null);
        dialog.setContentView(contentView);

        TextView titleView = dialog.findViewById(R.id.titleText);
        titleView.setText(getString(R.string.pages_title));

        pages = new ArrayList<>();
        pages.add(getString(R.string.page_compass));
        pages.add(getString(R.string.level));

        database = new PageDatabase(getContext());
        database.open();
        pageStore = database.load();
        for (PageItem item : pageStore.getPages()) {
            pages.add(item.getName());
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);

        adapter = new PageAdapter();

        recyclerView = dialog.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Adds the standard vertical divider; animateListHeight counts its bottom offset per row.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        });

        attachSwipeToDelete();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // make navbar light when light theme
            int currentNightMode = getActivity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (currentNightMode == Configuration.UI_MODE_NIGHT_NO
                    || currentNightMode == Configuration.UI_MODE_NIGHT_UNDEFINED) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    /**
     * contentLayout and backgroundLayout are public so the swipe callback can recolor and move
     * them.
     */
    static class PageViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final Button undoButton;
        public RelativeLayout contentLayout;
        public RelativeLayout backgroundLayout;

        PageViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
            titleView = itemView.findViewById(R.id.title);
            undoButton = itemView.findViewById(R.id.undo_button);
            contentLayout = itemView.findViewById(R.id.list_item_content);
            backgroundLayout = itemView.findViewById(R.id.list_item_background);
        }
    }

    /**
     * Pending removals are keyed by title, so shifts in list index do not break them. The Handler
     * binds to the looper of the thread that creates the adapter, here the one running
     * setupDialog.
     */
    class PageAdapter extends RecyclerView.Adapter {
        private final Handler handler = new Handler();
        final HashMap<String, Runnable> pendingRemovals = new HashMap<>();
        final List<String> pendingPages = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageViewHolder(parent);
        }

        /**
         * Row 0 opens the coordinates dialog, row 1 the name dialog, and any other row sets the
         * target with position - 1. Dismissing afterwards also commits any pending removals.
         */
        private void openPage(int position, View view) {
            CompassFragment compassFragment = ((CompassActivity) activity).compassFragment;
            if (position == 0) {
                compassFragment.showEnterCoordinatesDialog(true, null);
            } else if (position == 1) {
                compassFragment.showNameDialog(true, null);
                getActivity().invalidateOptionsMenu();
            } else {
                compassFragment.setTarget(position - 1, 0.0, 0.0);
                getActivity().invalidateOptionsMenu();
            }

            dismiss();
        }

        /**
         * Drops the map entry and the queued runnable before clearing the mark, then rebinds the
         * row so its title comes back.
         */
        private void cancelPendingRemoval(String pageTitle, View view) {
            Runnable pendingRemovalRunnable = pendingRemovals.get(pageTitle);
            pendingRemovals.remove(pageTitle);
            if (pendingRemovalRunnable != null) {
                handler.removeCallbacks(pendingRemovalRunnable);
            }

            pendingPages.remove(pageTitle);
            notifyItemChanged(pages.indexOf(pageTitle));
        }

        /**
         * Runs from the Handler after 3000 ms and looks the title up again, because earlier
         * removals may have shifted its row.
         */
        private void commitPendingRemoval(String pageTitle) {
            if (!dismissed) {
                removePage(pages.indexOf(pageTitle));
            }
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        boolean isPendingRemoval(int position) {
            String pageTitle = pages.get(position);
            return pendingPages.contains(pageTitle);
        }

        /**
         * A title already pending is ignored, so it never gets a second runnable.
         */
        void markPendingRemoval(int position) {
            String pageTitle = pages.get(position);
            if (!pendingPages.contains(pageTitle)) {
                pendingPages.add(pageTitle);
                notifyItemChanged(position);

                Runnable pendingRemovalRunnable = () -> commitPendingRemoval(pageTitle);

                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRemovals.put(pageTitle, pendingRemovalRunnable);
            }
        }

        /**
         * Store index is position - 2 because of the two fixed rows. notifyDataSetChanged follows
         * because each row's click listener captured its old position, so every row has to be
         * rebound.
         */
        void removePage(int position) {
            final String pageTitle = pages.get(position);
            pendingPages.remove(pageTitle);
            if (!pages.contains(pageTitle)) {
                return;
            }

            // skip the compass and level entries
            pageStore.removePage(position - 2);
            database.save();
            NavigationSliceProvider.resetData(requireActivity());

            pages.remove(position);
            notifyItemRemoved(position);
            adapter.notifyDataSetChanged(); // sadly we have to fully notify as position changes

            removedCount++;
            animateListHeight();
        }

        /**
         * Always reads index 0, since removePage drops that title from pendingPages; the loop runs
         * once for each entry present at the start.
         */
        void commitAllPendingRemovals() {
            final int size = pendingPages.size();
            for (int i = 0; i < size; i++) {
                final String pending = pendingPages.get(0);
                int position = pages.indexOf(pending);
                removePage(position);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PageViewHolder h = ((PageViewHolder) holder);
            final String pageTitle = pages.get(position);

            // The listener captures this bind's position, which is why removals rebind every row.
            h.itemView.setOnClickListener(view -> openPage(position, view));

            // Pending rows hide the title and show an undo button on the light background with the
            // pin image, matching the left-swipe look.
            if (pendingPages.contains(pageTitle)) {
                h.contentLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundLight));
                h.contentLayout.findViewById(R.id.pinImage).setVisibility(View.VISIBLE);
                h.contentLayout.findViewById(R.id.unpinImage).setVisibility(View.INVISIBLE);
                h.titleView.setVisibility(View.GONE);
                h.undoButton.setVisibility(View.VISIBLE);
                h.undoButton.setOnClickListener(view -> cancelPendingRemoval(pageTitle, view));
            } else {
                // Other rows get the theme's selectable background and their title back, and lose
                // the undo listener, because recycled holders keep their old state.
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                h.itemView.setBackgroundResource(typedValue.resourceId);

                h.titleView.setVisibility(View.VISIBLE);
                h.titleView.setText(pageTitle);
                h.undoButton.setVisibility(View.GONE);
                h.undoButton.setOnClickListener(null);
            }
        }

        // swiping right opens the place's info dialog through the fragment
        void showPageInfo(int position) {
            CompassFragment compassFragment = ((CompassActivity) activity).compassFragment;
            compassFragment.showPageInfoDialog(position - 1);
            // Rebinding brings the row back after the right swipe moved it aside.
            notifyItemChanged(position);
        }
    }
}
