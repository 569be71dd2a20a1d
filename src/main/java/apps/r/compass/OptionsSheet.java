/*
 * Shows a bottom sheet with three actions for a saved location, each of which hands off to a
 * dialog on the activity's compass fragment. setupDialog inflates the layout, sets the message,
 * fills items and wires a RecyclerView whose adapter reads items. Clicking a row calls
 * CompassActivity.compassFragment with the stored message and then dismisses the sheet. setMessage
 * must be called before the dialog is set up if the location name is to appear.
 */
package apps.r.compass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class OptionsSheet extends BottomSheetDialogFragment {

    /**
     * Row labels in display order; onItemClicked relies on positions 0, 1 and 2.
     */
    private ArrayList<String> items;
    /**
     * Captured in setupDialog and cast to CompassActivity on click, so the sheet must be shown
     * from that activity.
     */
    private Activity activity;
    /**
     * Optional location name. null selects the generic message, and the value is passed to
     * whichever dialog a row opens.
     */
    private String message = null;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        activity = getActivity();
        View internalView = View.inflate(getContext(), R.layout.options_sheet, null);
        dialog.setContentView(internalView);

        // The local variable shadows the field: message is the view here and this.message is the
        // text.
        final TextView message = dialog.findViewById(R.id.message);
        if (this.message == null) {
            message.setText(getString(R.string.optionsSheetMessage));
        } else {
            message.setText(getString(R.string.optionsSheetMessageWithLocationName, this.message));
        }

        // Rebuilt on each setup, so entries never pile up across dialogs.
        items = new ArrayList<>();

        items.add(getString(2131886583));
        items.add(getString(R.string.edit));
        items.add(getString(R.string.remove));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);

        final OptionsAdapter optionsAdapter = new OptionsAdapter();
        final RecyclerView optionsRecyclerView = dialog.findViewById(R.id.options);
        optionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        optionsRecyclerView.setAdapter(optionsAdapter);
        optionsRecyclerView.setHasFixedSize(true);

        optionsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        });

        // The light navigation bar flag exists from API 26 and is set only when night mode is off
        // or undefined, so the bar draws dark icons in day mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int uiMode = requireActivity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (uiMode == Configuration.UI_MODE_NIGHT_UNDEFINED || uiMode == Configuration.UI_MODE_NIGHT_NO) {
                internalView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    class OptionsAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            OptionViewHolder holder = (OptionViewHolder)viewHolder;

            String item = items.get(position);

            // position is captured at bind time, which holds because items does not change after
            // setup.
            holder.itemView.setOnClickListener(view -> onItemClicked(position, view));
            holder.itemView.setBackgroundColor(Color.WHITE);

            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            holder.itemView.setBackgroundResource(outValue.resourceId);

            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(item);

            // The row layout's navigation button is hidden and its listener cleared, so only the
            // row itself responds.
            holder.actionButton.setVisibility(View.GONE);
            holder.actionButton.setOnClickListener(null);
        }

        /**
         * Positions 0 and 1 open the enter-coordinates and name dialogs; any other position, here
         * only 2, opens the coordinate dialog with 0.0 and 0.0.
         */
        private void onItemClicked(final int position, final View view) {
            CompassFragment compassFragment = ((CompassActivity)activity).compassFragment;
            if (position == 0) {
                compassFragment.showEnterCoordinatesDialog(false, message);
            } else if (position == 1) {
                compassFragment.showNameDialog(false, message);
            } else {
                compassFragment.showCoordinateDialog(false, 0.0, 0.0, message);
            }
            // The sheet is dismissed after the dialog call, so the fragment call runs while the
            // sheet is still attached.
            dismiss();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(parent);
        }
    }

    static class OptionViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final Button actionButton;

        OptionViewHolder(ViewGroup parent) {
            // Inflated with parent for its layout params but not attached, because RecyclerView
            // attaches it.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.select_dialog_item, parent, false));
            titleView = itemView.findViewById(R.id.title);
            actionButton = itemView.findViewById(R.id.navigation);
        }
    }
}
