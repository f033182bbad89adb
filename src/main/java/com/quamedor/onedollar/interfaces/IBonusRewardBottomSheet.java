/*
 * Callbacks from a bonus-reward bottom sheet: item, buy, view all, shop, hide.
 */
package com.quamedor.onedollar.interfaces;

import com.quamedor.onedollar.models.ProductItem;

public interface IBonusRewardBottomSheet {

    void onItemClickBtoom(ProductItem productItem);

    void onBuyingClickBottom(ProductItem productItem);

    void onViewall();

    void onOpenShop();

    void onHide();
}
