/*
 * Turns a tap in the menu sheet's grid into opening a product: it closes the sheet, then passes
 * the activity, icon style and tapped item to MenuActions.openProduct.
 */
package app.dialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.adapter.SubcategoryAdapter;

import app.config.Product;

import app.network.MenuActions;

class MenuItemClickHandler implements SubcategoryAdapter.SubcategoryListener {
    final MenuBottomSheet sheet;
    final BottomSheetDialog dialog;
    final MenuBottomSheet.Builder builder;

    MenuItemClickHandler(MenuBottomSheet sheet, BottomSheetDialog dialog, MenuBottomSheet.Builder builder) {
        this.sheet = sheet;
        this.dialog = dialog;
        this.builder = builder;
    }

    @Override
    public void onOtherClick(int position) {

    }

    @Override
    public void onItemClick(int position) {
        dialog.dismiss();
        // The position indexes builder.items, which is the same list the adapter displays, and
        // each element is cast to Product.
        MenuActions.openProduct(builder.activity, builder.circleIcon, (Product) builder.items.get(position));
    }
}
