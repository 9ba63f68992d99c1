/*
 * Lets the user pick store features and equipment, then launches a search for them. Feature keys
 * from a string array fill a checkbox list. Equipment keys fill a grid attached as that list's
 * footer, and this activity is the item listener for both. The search button builds a
 * SearchCondition from every selected key and opens SearchResultActivity, and the clear menu item
 * resets both selections. The button slides away while the user drags the list and slides back
 * once scrolling stops.
 */
package jp.co.zennoro.cafesnap.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.EquipmentAdapter;
import jp.co.zennoro.cafesnap.view.adapter.TagSearchAdapter;
import jp.co.zennoro.cafesnap.view.adapter.entities.SelectableItem;

public final class SearchOtherActivity extends BasePermissionActivity
        implements AdapterView.OnItemClickListener,
                   AbsListView.OnScrollListener,
                   View.OnClickListener {

    private ImageButton searchButton;
    /**
     * Holds the feature items; onClick reads each item's selected flag rather than the checkbox
     * view, so taps must keep the two in step.
     */
    private TagSearchAdapter tagAdapter;
    /**
     * The equipment grid; its checked positions are the equipment selection that onClick reads and
     * the clear action resets.
     */
    private GridView equipmentGrid;
    private EquipmentAdapter equipmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_other);

        searchButton = (ImageButton) findViewById(R.id.btn_search_action);
        searchButton.setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.list_select_tags);

        String[] tags = getResources().getStringArray(R.array.store_tag_keys);
        List<SelectableItem> tagItems = new ArrayList<>();
        // The key stays as the label: it is also the string resource name used for display and,
        // with its prefix stripped, the search tag.
        for (String tag : tags) {
            SelectableItem item = new SelectableItem();
            item.setLabel(tag);
            tagItems.add(item);
        }
        tagAdapter = new TagSearchAdapter(this, tagItems);

        listView.setOnItemClickListener(this);

        equipmentGrid = (GridView) getLayoutInflater().inflate(R.layout.footer_search, null);
        List<String> equipmentLabel= new ArrayList<>();
        equipmentLabel.addAll(Arrays.asList(getResources().getStringArray(R.array.store_equipment_keys)));
        equipmentAdapter = new EquipmentAdapter(this, equipmentLabel, new ArrayList<String>(), R.drawable.bg_search_equip);
        equipmentGrid.setAdapter(equipmentAdapter);
        // As a footer the grid needs AbsListView layout params; its height is fixed at 280dp
        // rather than measured from its rows.
        equipmentGrid.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(getApplicationContext(), 280)));
        // Shares this activity as listener with the tag list; onItemClick tells the two apart by
        // the id of the adapter view.
        equipmentGrid.setOnItemClickListener(this);
        listView.addFooterView(equipmentGrid);

        listView.setAdapter(tagAdapter);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        // Only idle and touch-scroll are handled: a fling leaves the button as it was until
        // scrolling stops, and then it slides back in.
        if (scrollState == SCROLL_STATE_IDLE) {
            // slide-in
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left);
            searchButton.startAnimation(animation);
            searchButton.setVisibility(View.VISIBLE);
        } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            // slide-out
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);
            searchButton.startAnimation(animation);
            searchButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i2, int i3) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_clear_condition) {
            // clearChoices resets the grid's checked state, and notifyDataSetChanged redraws the
            // cells to match; tags are cleared through their items and redrawn the same way.
            equipmentGrid.clearChoices();
            equipmentAdapter.notifyDataSetChanged();

            for (int i = 0; i < tagAdapter.getCount(); i++) {
                tagAdapter.getItem(i).setSelected(false);
            }
            tagAdapter.notifyDataSetChanged();
        }
        // The superclass still receives every item, the clear action included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search_action:
                final SearchCondition condition = new SearchCondition();
                List<String> selectNames = new ArrayList<>();
                for (int i = 0; i < tagAdapter.getCount(); i++) {
                    SelectableItem item = tagAdapter.getItem(i);
                    if (item.isSelected()) {
                        String tag = item.getLabel();
                        // replace removes every occurrence, so a key such as tag_x becomes x. The
                        // full key, prefix included, is the name used to look up the display
                        // string.
                        condition.addTag(tag.replace("tag_", ""));
                        // キー名から文字列リソースを引く
                        int resourceId = getResources().getIdentifier(
                                item.getLabel(), "string", getPackageName());
                        // getIdentifier returns 0 when no string has that name; such a key still
                        // becomes a tag but adds no display name.
                        if (resourceId > 0) {
                            selectNames.add(getString(resourceId));
                        }
                    }
                }

                // The array can hold positions with a false value, so each entry's value is tested
                // before its key is used as a grid position.
                SparseBooleanArray checked = equipmentGrid.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        int position = checked.keyAt(i);
                        String key = equipmentAdapter.getItem(position);
                        condition.addTag(key.replace("equip_", ""));
                        int resourceId = getResources().getIdentifier(
                                key, "string", getPackageName());
                        if (resourceId > 0) {
                            selectNames.add(getString(resourceId));
                        }
                    }
                }

                // Checked after both loops, so a search needs at least one feature or one piece of
                // equipment; otherwise nothing is started.
                if (condition.getTags().isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            "検索条件が未選択です",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the first name is used, and tags are collected before equipment. For
                // example, with tags A, B and equipment C chosen, the feature label is A's name.
                if (!selectNames.isEmpty()) {
                    String label = selectNames.get(0);
                    condition.setFeatureLabel(label);
                }

                Intent intent = new Intent(this, SearchResultActivity.class);
                intent.putExtra("search.condition", condition);
                startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_search_other, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            // Only an activated cell, which the grid marks as selected, sends an event; a tap that
            // deselects sends none.
            case R.id.grid_store_equipments:
                if (view.isActivated()) {
                    String label = equipmentAdapter.getItem(position);
                    int resourceId = getResources().getIdentifier(
                            label, "string", getPackageName());
                    CafeSnapApplication.trackEvent("設備を選択",
                            getString(resourceId));
                }
                break;
            case R.id.list_select_tags:
                CheckBox checkTag = (CheckBox) view.findViewById(R.id.check_select_tag);
                // The limit counts the selections made before this tap. With 5 already chosen, a
                // tap on an unchecked box is refused, while unchecking one still works because its
                // box is checked.
                if (tagAdapter.countSelected() >= 5 && ! checkTag.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            "検索条件が多すぎます。選択できる条件は5つまでです。",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                checkTag.toggle();
                // The item's flag is copied from the box after the toggle, so onClick and the
                // clear action see the same state as the screen.
                tagAdapter.getItem(position).setSelected(checkTag.isChecked());
                if (checkTag.isChecked()) {
                    String label = tagAdapter.getItem(position).getLabel();
                    int resourceId = getResources().getIdentifier(label,
                            "string", getPackageName());
                    CafeSnapApplication.trackEvent("特徴を選択",
                            getString(resourceId));
                }
                break;
        }
    }
}
