/*
 * Card-entry step for a donation. It combines the Stripe card input widget with boxes for name,
 * country and zip, and lists card numbers saved earlier. CreditCardCollection keeps these in the
 * "credit_card_info" preferences: a string set "number_list" holds the numbers, and keys named
 * after each number with a suffix (_month, _year, _name, _zip, _country) hold its details. Tapping
 * a saved number fills the form from those keys, and its remove button deletes them. The host is
 * expected to call validateCard and get null back before it uses the getters or saveInfo, which
 * read the widget's current card.
 */
package com.garmeren.module.fund.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Country;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.CountryPicker;
import com.stripe.android.view.CardInputWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditDonateCreditFragment extends Fragment {
    private ActionBar actionBar;
    private CardInputWidget cardInputWidget;
    private EditText nameEditBox;
    private TextView countryEditBox;
    private EditText zipEditBox;
    private View countrySelectBtn;
    private RecyclerView cardListView;
    private Activity mActivity;
    /**
     * The saved-card adapter reads this field; it is replaced in onCreateView and edited in place
     * when a card is removed.
     */
    private List<String> numberList = new ArrayList<>();
    /**
     * The inner class uses this fragment's context and views, so its methods work only while the
     * fragment is attached and its view exists.
     */
    private CreditCardCollection mCollection = new CreditCardCollection();

    public static EditDonateCreditFragment newInstance() {
        return new EditDonateCreditFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreate later overwrites this with getActivity(), and both give the host activity.
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mActivity = getActivity();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_donate_credit, container, false);
        cardInputWidget = (CardInputWidget)root.findViewById(R.id.card_input_widget);
        nameEditBox = (EditText) root.findViewById(R.id.name_edit_box);
        zipEditBox = (EditText) root.findViewById(R.id.zip_edit_box);
        countryEditBox = (TextView) root.findViewById(R.id.country_edit_box);
        countrySelectBtn = root.findViewById(R.id.country_select_btn);
        countrySelectBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The cast requires the host activity to be a FragmentActivity.
                CountryPicker.show((FragmentActivity)mActivity, "Select Country",
                new CountryPicker.CountryPickerListener() {
                    @Override
                    public void onCountrySelect(Country country) {
                        // Only the country's name is kept, as plain text, and getCountry and
                        // saveInfo read it back from the view.
                        countryEditBox.setText(country.name);
                    }
                });
            }
        });
        cardListView = (RecyclerView) root.findViewById(R.id.history_list_view);
        cardListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // A snapshot taken when the view is created; cards saved later through saveInfo are not
        // added to this list.
        numberList = mCollection.getNumberList();

        cardListView.setAdapter(new RecyclerView.Adapter<CardInfoHolder>() {

            @Override
            public CardInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View root = LayoutInflater.from(getContext()).inflate(R.layout.credit_card_info_tile, parent, false);
                return new CardInfoHolder(root);
            }

            @Override
            public void onBindViewHolder(CardInfoHolder holder, int position) {
                holder.bindData(numberList.get(position));
            }

            @Override
            public int getItemCount() {
                return numberList.size();
            }
        });

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_next){
            SystemUtil.hideSoftKeyboard(nameEditBox);
            SystemUtil.hideSoftKeyboard(zipEditBox);
            // Each keyboard is hidden separately because focus could be in any of the five inputs.
            SystemUtil.hideSoftKeyboard(getPrivateView("mCardNumberEditText"));
            SystemUtil.hideSoftKeyboard(getPrivateView("mCvcNumberEditText"));
            SystemUtil.hideSoftKeyboard(getPrivateView("mExpiryDateEditText"));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the form is usable, otherwise a message. The name is checked first, so an
     * empty name with a bad card gives "Enter Full Name". getCard() is null when the widget cannot
     * build a card, which the first check covers.
     */
    public String validateCard() {
        if(TextUtils.isEmpty(nameEditBox.getText().toString())){
            return "Enter Full Name";
        }

        boolean validate = cardInputWidget.getCard() != null && cardInputWidget.getCard().validateCard();
        if(!validate){
            return "Enter correct card info";
        }else{
            return null;
        }
    }


    /**
     * These getters call getCard() directly, so they depend on validateCard having returned null.
     */
    public String getNumber() {
        return cardInputWidget.getCard().getNumber();
    }

    public Integer getExpiredYear() {
        return cardInputWidget.getCard().getExpYear();
    }

    public Integer getExpiredMonth() {
        return cardInputWidget.getCard().getExpMonth();
    }

    public String getCVC() {
        return cardInputWidget.getCard().getCVC();
    }

    public String getName() {
        return nameEditBox.getText().toString();
    }

    public String getCountry() {
        return countryEditBox.getText().toString();
    }

    public String getZipcode() {
        return zipEditBox.getText().toString();
    }

    /**
     * Writes the current form under the current card number; see saveCreditCardInfo.
     */
    public void saveInfo() {
        mCollection.saveCreditCardInfo();
    }

    // Reads the widget's private input fields so their keyboards can be hidden
    private TextView getPrivateView(String fieldName){
        try {
            // getDeclaredField searches only the widget's own class, not its superclasses; if the
            // field is missing, the trace is printed and null is returned.
            Field field = cardInputWidget.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (TextView) field.get(cardInputWidget);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private class CreditCardCollection{
        public void saveCreditCardInfo(){
            SharedPreferences sp = getContext().getSharedPreferences("credit_card_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Copy the stored set; the returned instance must not be modified
            Set<String> numberSet = new HashSet<String>(sp.getStringSet("number_list", new HashSet<String>()));
            String number = cardInputWidget.getCard().getNumber();
            // Because the numbers are kept in a set, saving the same number again keeps one entry
            // and overwrites its details.
            numberSet.add(number);
            editor.putStringSet("number_list", numberSet);

            // Keys are built from the number plus a suffix; e.g. number 1234 is stored under
            // "1234_month" and "1234_year".
            editor.putInt(number + "_month", cardInputWidget.getCard().getExpMonth());
            editor.putInt(number + "_year", cardInputWidget.getCard().getExpYear());
            // The CVC is removed rather than stored, so getCreditCardInfo always falls back to ""
            // for it.
            editor.remove(number + "_cvc");

            // Both branches write the box's text, so an empty box stores "" and replaces any
            // earlier value.
            if(!TextUtils.isEmpty(nameEditBox.getText().toString())){
                editor.putString(number + "_name", nameEditBox.getText().toString());
            }else{
                editor.putString(number + "_name", "");
            }
            if(!TextUtils.isEmpty(zipEditBox.getText().toString())){
                editor.putString(number + "_zip", zipEditBox.getText().toString());
            }else{
                editor.putString(number + "_zip", "");
            }
            if(!TextUtils.isEmpty(countryEditBox.getText().toString())){
                editor.putString(number + "_country", countryEditBox.getText().toString());
            }else{
                editor.putString(number + "_country", "");
            }

            // commit writes synchronously and returns whether it succeeded, and that result is not
            // checked.
            editor.commit();
        }

        /**
         * Fills the widget and boxes from storage; a number with no stored expiry gets month 0 and
         * year 0 from the defaults.
         */
        public void getCreditCardInfo(String number){
            SharedPreferences sp = getContext().getSharedPreferences("credit_card_info", Context.MODE_PRIVATE);
            cardInputWidget.setCardNumber(number);
            cardInputWidget.setExpiryDate(sp.getInt(number + "_month", 0), sp.getInt(number + "_year", 0));
            cardInputWidget.setCvcCode(sp.getString(number + "_cvc", ""));
            nameEditBox.setText(sp.getString(number + "_name", ""));
            zipEditBox.setText(sp.getString(number + "_zip", ""));
            countryEditBox.setText(sp.getString(number + "_country", ""));

        }

        public List<String> getNumberList(){
            SharedPreferences sp = getContext().getSharedPreferences("credit_card_info", Context.MODE_PRIVATE);
            // The returned set is only read and copied into a new list; it comes from a HashSet,
            // so the list order is not defined.
            Set<String> numberSet = sp.getStringSet("number_list", new HashSet<String>());

            List<String> numberList = new ArrayList<>();
            numberList.addAll(numberSet);
            return numberList;
        }

        /**
         * Clears the number from the set and deletes all six keys derived from it; a number that
         * is not stored leaves nothing changed.
         */
        public void removeCreditCardInfo(String number){
            SharedPreferences sp = getContext().getSharedPreferences("credit_card_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Copy the stored set; the returned instance must not be modified
            Set<String> numberSet = new HashSet<String>(sp.getStringSet("number_list", new HashSet<String>()));
            numberSet.remove(number);
            editor.putStringSet("number_list", numberSet);

            editor.remove(number + "_month");
            editor.remove(number + "_year");
            editor.remove(number + "_cvc");
            editor.remove(number + "_name");
            editor.remove(number + "_country");
            editor.remove(number + "_zip");
            editor.commit();
        }
    }

    /**
     * One row per saved number. The click listeners read the number field when clicked, so after
     * the row is recycled they act on whatever bindData set last.
     */
    private class CardInfoHolder extends RecyclerView.ViewHolder{
        TextView textView;
        View removeBtn;
        String number;

        public CardInfoHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            removeBtn = itemView.findViewById(R.id.remove_view);
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCollection.removeCreditCardInfo(number);
                    // The String overload of List.remove removes by value, not by index; the list
                    // and storage are both updated before the redraw.
                    numberList.remove(number);
                    cardListView.getAdapter().notifyDataSetChanged();
                }
            });

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fills the form from the stored details of this row's number.
                    mCollection.getCreditCardInfo(number);
                }
            });
        }

        public void bindData(String number){
            this.number = number;
            textView.setText(number);
        }
    }
}
