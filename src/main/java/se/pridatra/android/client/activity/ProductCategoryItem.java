package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.route.ProductCategory;

/**
 * Row of the shop: one product category, by its name.
 */
final class ProductCategoryItem extends CompositeItem {
	private final ProductCategory category;

	ProductCategoryItem(ShopActivity activity, ProductCategory category) {
		this.category = category;
	}

	public String getTitle() {
		return category.getName();
	}

	public ProductCategory getCategory() {
		return category;
	}
}
