/*
 * Shows one grid cell per entry of SCREENS, labelled with the string at the same index of TITLES;
 * a tap on a cell starts the activity class at that index.
 */
package com.ixlerel.dev2092.app92505;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The app's start: one cell per audio screen; a tap opens that screen. */
public class DashboardActivity extends Activity {

    /**
     * SCREENS and TITLES are parallel arrays: index i of one belongs with index i of the other, so
     * an entry must be added to or removed from both at once.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1578415109_048adf41f8_f9d26ca59f.class,
            Audioplayer_1578415263_6233a70266_3dbe8c01df.class
    };

    static final int[] TITLES = {
            R.string.Audioplayer_1578415109_048adf41f8_f9d26ca59f_activity_title,
            R.string.Audioplayer_1578415263_6233a70266_3dbe8c01df_activity_title
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.dashboard);

        final RecyclerView list = (RecyclerView) findViewById(R.id.dashboard_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new ScreenAdapter());
    }

    final class ScreenAdapter extends RecyclerView.Adapter<CellHolder> {

        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_cell, parent, false);
            return new CellHolder(cell);
        }

        @Override
        public void onBindViewHolder(CellHolder holder, int position) {
            holder.title.setText(TITLES[position]);
        }

        @Override
        public int getItemCount() {
            // The count comes from SCREENS alone, so TITLES must be at least as long or binding a
            // cell throws.
            return SCREENS.length;
        }
    }

    /**
     * An inner class, not a static one, so onClick can call the activity's startActivity and use
     * the activity as the intent's context.
     */
    final class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;

        CellHolder(View cell) {
            super(cell);
            title = (TextView) cell.findViewById(R.id.dashboard_cell_title);
            cell.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            // getAdapterPosition gives NO_POSITION while the holder has no settled position, such
            // as during removal; this check keeps SCREENS from being indexed with it.
            if (position != RecyclerView.NO_POSITION) {
                startActivity(new Intent(DashboardActivity.this, SCREENS[position]));
            }
        }
    }
}
