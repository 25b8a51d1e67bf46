/*
 * Supplies product cells to a GridView, each showing the product name and price on a background
 * colour decoded from a packed integer code. The four lists are read by the same position, and the
 * name list sets the count. getView and culoareDinBGR decode the code with the same arithmetic,
 * and the touch listener uses the helper to bring the colour back after a press. As in the group
 * grid, the cell consumes its touches and reports a release to the GridView as an item click. The
 * price label gets a reduced-price marker when the normal and reduced prices differ.
 */
package com.example.mobilewaitersl;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class gridAdapter_produs extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> myNomeList;
    /**
     * Packed colour codes; a value below 1 (zero or negative) is replaced by a fixed default
     * before decoding.
     */
    private ArrayList<Integer> myNomeCul;
    private ArrayList<BigDecimal> myPretList;
    /**
     * Reduced prices, used only to choose the label text; the amount shown always comes from
     * myPretList.
     */
    private ArrayList<BigDecimal> myPretListRedus;

    /**
     * Overwritten each time a cell is bound, so its value belongs to whichever cell was bound
     * last; the touch listener therefore decodes from myNomeCul again instead of reading this
     * field.
     */
    private int myCulProdus;

    private static final int culProdus_pressed = Color.rgb(0, 53, 106);

    public gridAdapter_produs(Context c, ArrayList<String> myArProd, ArrayList<BigDecimal> myArPret, ArrayList<BigDecimal> myArPretRedus, ArrayList<Integer> myArCul) {
        mContext = c;
        myNomeList = myArProd;
        myPretList = myArPret;
        myPretListRedus = myArPretRedus;
        myNomeCul = myArCul;
    }

    public int getCount() {
        return myNomeList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View grid_produs;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            grid_produs = inflater.inflate(R.layout.grid_produs, null);
        } else {
            grid_produs = convertView;
        }

        // culoarea vine ca valoare BGR (rosu in octetul de jos)
        int lnColor = myNomeCul.get(position);
        if (lnColor < 1) lnColor = 10178048;
        // For code 197121 (3*65536 + 2*256 + 1): blue is 3 and the remainder is 513, then green is
        // 2 and the remainder is 1, so red is 1.
        int lnBlue = lnColor / (256 * 256);
        lnColor = lnColor - (lnBlue * (256 * 256));
        int lnGreen = lnColor / (256);
        lnColor = lnColor - (lnGreen * 256);
        int lnRed = lnColor;

        myCulProdus = Color.rgb(lnRed, lnGreen, lnBlue);
        grid_produs.setBackgroundColor(myCulProdus);
        grid_produs.setClickable(true);
        grid_produs.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press handling as the group grid: dark blue while down, the item colour
                // again on cancel or release, and only a release is forwarded as an item click.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundColor(culProdus_pressed);
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setBackgroundColor(culoareDinBGR(myNomeCul.get(position)));
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(culoareDinBGR(myNomeCul.get(position)));
                    ((GridView) parent).performItemClick(v, position, 0);
                }

                return true;
            }
        });

        TextView txtProdus = grid_produs.findViewById(R.id.txtProdus);
        txtProdus.setTextColor(Color.rgb(255, 255, 255));
        txtProdus.setText(myNomeList.get(position));
        txtProdus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        TextView txtPret = grid_produs.findViewById(R.id.txtPret);
        txtPret.setTextColor(Color.rgb(255, 255, 255));

        // compareTo ignores scale, so 10.0 and 10.00 count as equal and no marker is shown; a null
        // entry in either list throws here.
        int p = myPretList.get(position).compareTo(myPretListRedus.get(position));
        if (p == 0)
            txtPret.setText(myPretList.get(position).toString() + " lei");
        else
            txtPret.setText(myPretList.get(position).toString() + " lei       (REDUS)");

        txtPret.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        return grid_produs;
    }

    /**
     * Repeats the decoding done inline in getView; if the two ever differ, a released cell returns
     * to a different colour than the one it was drawn with.
     */
    private int culoareDinBGR(int x) {
        int lnColor = x;
        if (lnColor < 1) lnColor = 10178048;
        int lnBlue = lnColor / (256 * 256);
        lnColor = lnColor - (lnBlue * (256 * 256));
        int lnGreen = lnColor / (256);
        lnColor = lnColor - (lnGreen * 256);
        int lnRed = lnColor;

        return Color.rgb(lnRed, lnGreen, lnBlue);
    }
}
