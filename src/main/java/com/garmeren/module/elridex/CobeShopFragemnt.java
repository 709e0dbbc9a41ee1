/*
 * Shows a swipeable set of item cards for one item ID and lets the user buy the card on screen.
 * The view is built first with an empty pager. lodeData then chains three network calls: fetch the
 * item, fetch the configured event, then run its command. Only the last call, on success, fills
 * cobeList and the adapter on the UI thread. The fetched item is kept in gift, which the pager
 * reads to compose each card image, and buyGift indexes cobeList by the pager's current page.
 */
package com.garmeren.module.elridex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.BuyGiftHelper;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Lists;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class CobeShopFragemnt extends Fragment {

    private RoundedImageView closeBtn, cobeDiamond;
    private FontTextView diamondNum, infoView, sureBtn;
    private ViewPager itemViewPager;
    /**
     * Read back from the arguments in onCreateView and passed both to the item fetch and to the
     * purchase helper.
     */
    private Long itemId;
    /**
     * Set by the first callback in lodeData before any card exists, so instantiateItem can rely on
     * it being non-null.
     */
    private Chat gift;
    /**
     * Once loaded it holds the same cards in the same order as the adapter's pages, which is what
     * lets buyGift use the pager index directly.
     */
    private List<Chat> cobeList = new ArrayList<>();
    private CobeItemPageAdapter cobeItemPageAdapter;
    private RelativeLayout shopLayout;

    /**
     * itemId is kept in the arguments Bundle, so it is restored if the fragment is recreated by
     * the system.
     */
    public static CobeShopFragemnt newInstance(Long itemId) {
        Bundle args = new Bundle();
        args.putSerializable("itemId", itemId);
        CobeShopFragemnt fragment = new CobeShopFragemnt();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cobe_shop, container, false);
        // Without arguments itemId stays null and is still passed on to the fetch in lodeData.
        if (getArguments() != null) {
            itemId = (Long) getArguments().getSerializable("itemId");
        }
        shopLayout = view.findViewById(R.id.bg_shop_layout);
        closeBtn = view.findViewById(R.id.close_btn);
        cobeDiamond = view.findViewById(R.id.cobe_diamond);
        closeBtn.setOnClickListener(v -> {
            getActivity().finish();
        });
        itemViewPager = view.findViewById(R.id.cobe_item_viewpager);

        infoView = view.findViewById(R.id.info_view);
        diamondNum = view.findViewById(R.id.diamond_num);
        sureBtn = view.findViewById(R.id.sure_btn);

        cobeItemPageAdapter = new CobeItemPageAdapter();
        itemViewPager.setAdapter(cobeItemPageAdapter);

        // Starts the asynchronous load; the pager stays empty and infoView stays visible until the
        // command callback succeeds.
        lodeData();

        infoView.setText(getString(R.string.there_is_no_elridex_now) + getString(R.string.app_name));
        // freeClaimType at most 16, or exactly 23, shows the coins icon; 23 also hits the
        // background change below.
        if (AppConfiguration.get().freeClaimType <= 16 || AppConfiguration.get().freeClaimType == 23) {
            cobeDiamond.setImageResource(R.mipmap.coins);
        }
        if (AppConfiguration.get().freeClaimType == 23) {
            shopLayout.setBackgroundResource(R.mipmap.linglongfittingroom);
        }
        sureBtn.setOnClickListener(v -> {
            buyGift();
        });
        return view;
    }

    private void buyGift() {
        // Does nothing before data arrives; the pager's page index is used directly as an index
        // into cobeList.
        if (cobeList != null && cobeList.size() > 0) {
            Chat chat = cobeList.get(itemViewPager.getCurrentItem());
            new BuyGiftHelper(getActivity(), itemId, chat).config();
        }
    }

    private void lodeData() {
        // Each step runs only when the previous one reports ret == 1, and for the first two only
        // with a non-null result; any failure ends the chain silently with the pager left empty.
        ChatProxy.getInstance().getChat(itemId, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                super.callback(chat);
                if (ret == 1 && chat != null) {
                    gift = chat;
                    EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1 && event != null) {
                                // Falls back to ":" as the command text when the event carries no
                                // iCMD entry.
                                String hashtag = event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":";
                                EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, hashtag, null, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1) {
                                            FragmentActivity activity = getActivity();
                                            // The callback can arrive after the fragment is
                                            // detached; without this check runOnUiThread would be
                                            // called on null.
                                            if (activity == null) {
                                                return;
                                            }
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Shows the points of the item fetched in the first
                                                    // step, not those of any listed card.
                                                    diamondNum.setText("" + chat.Points);
                                                    // getAll comes from the command callback; only Chat
                                                    // entries become cards, and other Entry types are
                                                    // dropped.
                                                    List<Entry> all = getAll();
                                                    for (int i = 0; i < all.size(); i++) {
                                                        if (all.get(i) instanceof Chat) {
                                                            Chat entry = (Chat) all.get(i);
                                                            cobeList.add(entry);
                                                        }
                                                    }
                                                    // Cleared first because append(List) adds to items
                                                    // without clearing it.
                                                    cobeItemPageAdapter.items.clear();
                                                    cobeItemPageAdapter.append(cobeList);
                                                    cobeItemPageAdapter.notifyDataSetChanged();
                                                    if (cobeList != null && cobeList.size() > 0) {
                                                        infoView.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    class CobeItemPageAdapter extends PagerAdapter {

        /**
         * items is what getCount and instantiateItem read; cobes is the backing list that each
         * append or remove rebuilds items from.
         */
        List<Chat> items = new ArrayList<>();
        List<Chat> cobes = new ArrayList<>();
        Chat addCobe = new Chat();

        public CobeItemPageAdapter() {
        }

        public void append(List<Chat> items) {
            cobes.addAll(items);
            // items is not cleared here, so callers must clear it first or the cards would show
            // twice.
            this.items.addAll(cobes);
            notifyDataSetChanged();
        }

        public void append(Chat chat) {
            items.clear();
            cobes.add(chat);
            this.items.addAll(cobes);
            notifyDataSetChanged();
        }

        public void remove(Chat chat) {
            items.clear();
            // The predicate keeps cards whose ID differs from chat's, comparing long values
            // because ID is boxed.
            Lists.filter(cobes, (c) -> c.ID.longValue() != chat.ID.longValue());
            this.items.addAll(cobes);
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // gift is already set here, since items are only filled after lodeData stored it.
            final Chat chat = items.get(position);

            View view = LayoutInflater.from(getContext()).inflate(R.layout.cobe_item_pager, null, false);
            FontTextView titleView = view.findViewById(R.id.title_view);
            RoundedImageView themView = view.findViewById(R.id.them_view);
            FontTextView numberView = view.findViewById(R.id.num_cobe_item);

            titleView.setText(chat.getTitle() + " #" + chat.getId());
            // Position counter; for example, the first of three cards reads 1/3.
            numberView.setText((position + 1) + "/" + items.size());
            String xgene = null;
            // A one-character gift xgene makes the card keep its own xgene, and any longer value
            // is merged into the card's via getXgene. Without an xgene on the gift, null is passed
            // on.
            if(gift.hasExtraInfo("xgene")) {
                if (gift.getExtraInfo("xgene").length() == 1) {
                    xgene = chat.getExtraInfo("xgene");
                } else {
                    xgene = getXgene(gift, chat);
                }
            }
            // Cards without a gene keep the layout's default image; a Radius of 0 is passed as
            // true.
            if (chat.hasExtraInfo("gene")) {
                Bitmap bitmap = ImageUtil.composeZodiac(getActivity(), chat.SubType, chat.Radius == 0 ? true : false, chat.getExtraInfo("gene"), xgene, false);
                themView.setImageBitmap(bitmap);
            }

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page,
            // so refreshed items replace cached views.
            return PagerAdapter.POSITION_NONE;
        }

        // Overlays every non-"00" segment of the gift's xgene onto the target's xgene
        private String getXgene(Chat gift, Chat to) {
            // The gift's xgene needs at least 8 characters, or the substring calls below throw.
            String gene = gift.getExtraInfo("xgene");
            String xgeneTo = to.getExtraInfo("xgene");
            // When the target has no xgene, the gift's value is returned as is.
            if (!TextUtils.isEmpty(xgeneTo)) {
                // Example: gift 1200340000 over target AABBCCDDEE writes 12 at 0–2 and 34 at 4–6
                // and skips the 00 segments, giving 12BB34DDEE.
                String FF = gene.substring(0, 2);
                StringBuffer xgeneBuff = new StringBuffer(xgeneTo);
                if (!"00".equals(FF)) {
                    xgeneBuff = xgeneBuff.replace(0, 2, FF);
                }
                String XXRR = gene.substring(2, 4);
                if (!"00".equals(XXRR)) {
                    xgeneBuff = xgeneBuff.replace(2, 4, XXRR);
                }
                String RCP = gene.substring(4, 6);
                if (!"00".equals(RCP)) {
                    xgeneBuff = xgeneBuff.replace(4, 6, RCP);
                }
                String RRCC = gene.substring(6, 8);
                if (!"00".equals(RRCC)) {
                    xgeneBuff = xgeneBuff.replace(6, 8, RRCC);
                }
                // The tail from index 8 is skipped only when it is exactly 00; a longer all-zero
                // tail still overwrites.
                String ADJ = gene.substring(8, gene.length());
                if (!"00".equals(ADJ)) {
                    xgeneBuff = xgeneBuff.replace(8, gene.length(), ADJ);
                }
                gene = xgeneBuff.toString().trim();
            }
            return gene;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final View view = (View) object;
            container.removeView(view);
        }
    }

}
