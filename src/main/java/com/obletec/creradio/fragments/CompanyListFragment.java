/*
 * Turns a list of companies into a sorted list with a header row before each new first letter,
 * plus a vertical letter strip that scrolls the list to a letter when touched. refresh sorts the
 * items, inserts the headers, records in _sections the list position each strip letter jumps to,
 * hands the rows to the parent class and then rebuilds the strip. A touch on the strip goes to
 * displayListItem, which maps the touch height back to a letter using the _indexesCount and _step
 * from the last rebuild. setupViews must run first, since it creates _indexes and finds the strip
 * view.
 */
package com.obletec.creradio.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Company;
import com.obletec.creradio.data.CompanyBlockAdapter;
import com.obletec.utils.Res;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CompanyListFragment extends ListFragment<Company> {
    protected ListView _listView;
    CompanyListFragmentListener _listener;

    /**
     * Maps each strip letter to the list position of the header it jumps to; a letter with no
     * companies keeps the position of an earlier header, or 0 if there is none.
     */
    private Map<String, Integer> _sections = new HashMap<String, Integer>();
    private int _itemsCount;

    private String[] _indexes;
    private int _sideIndexX;
    private int _sideIndexY;
    private LinearLayout _sideIndexView;
    private int _indexColor;
    private float _indexItemHeight;
    /**
     * _indexesCount is how many letters the strip shows before its fixed tail rows, and _step is
     * the spacing in _indexes between those letters.
     */
    private int _indexesCount;
    private int _step;

    public interface CompanyListFragmentListener {
        void onFragmentCreate();
        void onCompanyDidSelect(Company company);
    }

    public void setCompanyListFragmentListener(CompanyListFragmentListener listener) {

        this._listener = listener;
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_list"),
                container, false);
    }

    @Override
    protected void setupViews(View rootView, LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {

        super.setupViews(rootView, inflater, container, savedInstanceState);

        _listView = (ListView) rootView.findViewById(Res.getId(getActivity(), "listview"));

        _pwl = rootView.findViewById(Res.getId(getActivity(), "pwl"));
        showPWL(false);

        _adapter.setItemLayoutId(Res.getLayoutId(getActivity(), "row_company"));
        _adapter.setBlockContainerId(Res.getId(getActivity(), "block"));

        _listView.setAdapter(_adapter);

        _sideIndexView = (LinearLayout) rootView.findViewById(Res.getId(getActivity(), "sideindex"));
        _sideIndexView.setVisibility(View.VISIBLE);
        _indexColor = Res.getColor(getActivity(), "index");
        // Strip alphabet: Cyrillic, then Latin, then "#" for titles starting with a digit; the
        // strip shows letters in this order.
        String letters = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ" + "#";
        // The lookahead splits between every pair of characters without an empty first element, so
        // "АБ#" gives ["А", "Б", "#"].
        _indexes = letters.split("(?!^)");
        for (String key : _indexes) {
            _sections.put(key, 0);
        }

        float density = App.getInstance().getDensity();
        // Height of one strip row, 26 dp in pixels, used by updateIndexList to decide how many
        // letters fit.
        _indexItemHeight = (26.0f * density);

    }

    @Override
    public void onListCreate() {
        super.onListCreate();

        if (_listener != null) {
            _listener.onFragmentCreate();
        }
    }

    /**
     * Gives index to every key that sorts at or after letter. Because refresh calls this in list
     * order, each later header overwrites the keys from its own letter on. Example: headers А at 0
     * and Б at 3 leave Б, В and Г at 3.
     */
    private void setSectionIndex(String letter, int index) {
        Set<String> keys = _sections.keySet();

        for (String key : keys) {
            if (compareLetters(letter, key) <= 0) {
                _sections.put(key, index);
            }
        }
    }

    /**
     * Puts "#" after every other letter and orders the rest by the locale collator:
     * compareLetters("#", "Я") is 1, compareLetters("Я", "#") is -1, and two "#" compare as 0.
     */
    private int compareLetters(String s1, String s2) {
        boolean s1Sharp = s1.equals("#");
        boolean s2Sharp = s2.equals("#");
        return s1Sharp && !s2Sharp ? 1 : s1Sharp && s2Sharp ? Collator.getInstance(App.getLocale()).compare(s1, s2) : !s1Sharp && !s2Sharp ? Collator.getInstance(App.getLocale()).compare(s1, s2) : !s1Sharp && s2Sharp ? -1 : Collator.getInstance(App.getLocale()).compare(s1, s2);
    }

    @Override
    protected CompanyBlockAdapter createAdapter() {
        CompanyBlockAdapter adapter = new CompanyBlockAdapter();
        return adapter;
    }

    @Override
    public ListView getList() {
        return _listView;
    }

    @Override
    protected void onBlockDidCreate(View view, Company item) {
    }

    @Override
    protected void onBlockDidSelect(int listId, int pos, Company item) {
        // Header rows are Company objects marked as index entries, and taps on them are ignored.
        if (_listener != null && item != null && !item.isIndex()) {
            _listener.onCompanyDidSelect(item);
        }
    }

    @Override
    public void refresh(List<Company> items) {
        // _itemsCount is the position the next row takes in newItems, counting headers and
        // companies alike.
        this._itemsCount = 0;

        if (items != null) {
            // Sorts the caller's list in place; the header step below needs companies with the
            // same first letter to sit next to each other.
            Collections.sort(items, Company.comparator);
            // Reset so that positions from an earlier refresh do not remain.
            for (String key : _indexes) {
                _sections.put(key, 0);
            }

            List<Company> newItems = new ArrayList<Company>();

            String prevTitle = null, t;
            Pattern numberPattern = Pattern.compile("[0-9]");

            for (Company item : items) {
                // Each title needs at least one character, or substring throws.
                t = item.getTitle().substring(0, 1);

                // Any single digit becomes "#", so all titles starting with 0–9 share one header.
                if (numberPattern.matcher(t).matches()) {
                    t = "#";
                }

                // A header is added only when the first letter differs from the previous
                // company's. Example: Альфа, Арбуз, Бета give rows А, Альфа, Арбуз, Б, Бета, with
                // А at 0 and Б at 3.
                if (!t.equals(prevTitle)) {

                    Company newItem = new Company();
                    newItem.setIndex(t);
                    newItems.add(newItem);
                    this.setSectionIndex(t, _itemsCount);
                    this._itemsCount += 1;
                }

                newItems.add(item);
                this._itemsCount += 1;

                prevTitle = t;
            }

            super.refresh(newItems);

            updateIndexList();

        } else {
            // With null items the rows pass through unchanged, and the strip and _sections keep
            // their previous state.
            super.refresh(items);
        }
    }

    public void updateIndexList() {
        _sideIndexView.removeAllViews();

        // Rows left for letters: the strip height minus three rows for the fixed Z, bullet and #
        // tail, divided by the row height. Before layout the height is 0, the result is negative,
        // and the loop below goes down to one letter.
        final int indexMaxSize = (int)Math.floor((_sideIndexView.getHeight() - _indexItemHeight * 3) / _indexItemHeight);

        _indexesCount = _indexes.length - 2;

        // Halves until the list fits, keeping at least one letter. With room for 16 rows: 53 → 26
        // → 13.
        while (_indexesCount > 1 && _indexesCount > indexMaxSize) {
            _indexesCount = _indexesCount / 2;
        }

        // With 55 letters and 13 shown the spacing is 4, so the strip shows indexes 0, 4, 8 … 48.
        // _indexesCount is at least 1, so this never divides by zero.
        _step = _indexes.length / _indexesCount;

        // Each shown letter is followed by a bullet row, giving 2 × _indexesCount rows before the
        // tail, which is the layout displayListItem assumes.
        for (int i = 0; i < _indexesCount; i++) {
            String letter = _indexes[_step * i];
            _sideIndexView.addView(createIndexTextView(letter));
            _sideIndexView.addView(createIndexTextView("•"));
        }

        _sideIndexView.addView(createIndexTextView("Z"));
        _sideIndexView.addView(createIndexTextView("•"));
        _sideIndexView.addView(createIndexTextView("#"));

        // The listener is replaced on every rebuild. It stores the touch point and jumps at once,
        // returning false so the strip's own touch handling still runs.
        _sideIndexView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _sideIndexX = (int) event.getX();
                _sideIndexY = (int) event.getY();
                displayListItem();
                return false;
            }
        });
    }

    private TextView createIndexTextView(String text) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(12);
        textView.setTextColor(_indexColor);
        // Weight 1 makes all rows share the spare strip height equally, so rows come out about the
        // same height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textView.setLayoutParams(params);
        return textView;
    }

    public void displayListItem() {
        int sideIndexHeight = _sideIndexView.getHeight();
        // Row height assumes the updateIndexList layout of two rows per shown letter plus three
        // tail rows. Example: 580 px with 13 letters gives 580 / 29 = 20 px.
        int itemHeight = sideIndexHeight / (_indexesCount * 2 + 3);

        //pixel position to side index item position
        int itemPosition = _sideIndexY / itemHeight;

        String index;

        // Even rows are letters and odd rows their bullets, so dividing by 2 maps both to the same
        // letter. Example: row 5 with _step 4 gives _indexes[8].
        if (itemPosition < _indexesCount * 2) {
            index = _indexes[_step * (itemPosition / 2)];
        } else {
            // Both the Z row and the bullet after it jump to "Z"; any lower row jumps to "#".
            if (itemPosition == _indexesCount * 2) {
                index = "Z";
            } else if (itemPosition == _indexesCount * 2 + 1) {
                index = "Z";
            } else {
                index = "#";
            }
        }

        Integer position = _sections.get(index);

        if (position != null) {
            this.getList().setSelection(position);
        }
    }
}
