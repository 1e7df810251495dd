/*
 * Backs an Android list whose rows are all filled from one kind of item. The kind comes from the
 * first item through updateViewType and is kept in viewType. getView, getItemId and isEnabled all
 * branch on that value, and each item is cast to that kind. Each row view is inflated once and its
 * child views are cached in a ViewHolder stored as the view's tag. Every bind resets the enabled
 * state and the selection marker, because a recycled view keeps whatever the previous row set.
 * clear empties the list but keeps viewType.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.route.ItemList;
import se.pridatra.route.SearchResult;

/**
 * Used to create a selectable list layout.
 * <p/>
 * Layout includes: image + optional arrow, main text, subtext, side-text.
 * <p/>
 * Constructor gets a list of objects to be shown in list.
 * The Adapter will choose how to fill a row depending on first object type in list.
 * <p/>
 * Adapter supports: CompositeItem, Destination, Category, SearchResult, File.
 * Other objects are shown by their toString().
 */
     public final class CompositeAdapter extends BaseAdapter {

         /**
          * Codes for viewType. TYPE_NONE covers both an empty list and a first item of an unlisted
          * class; in that case getView takes the default branch.
          */
         private static final short TYPE_NONE = 0;
         private static final short TYPE_DESTINATION = 1;
         private static final short TYPE_CATEGORY = 2;
         private static final short TYPE_HASHMAP = 3;
        private static final short TYPE_SEARCH_RESULT = 4;
         private static final short TYPE_COMPOSITE_ITEM = 5;
         private static final short TYPE_FILE = 6;
        /**
         * Set only in updateViewType, from items.get(0). Every add method except addAll(ItemList)
         * recomputes it only while it is still TYPE_NONE.
         */
        private short viewType;
        private Context context;
        /**
         * Every element must be an instance of the class the first element chose, since getView
         * casts each one to it.
         */
        private List items;
        private LayoutInflater inflater;
        /**
         * Layout inflated for each new row in getView. The ids it contains decide which ViewHolder
         * fields are non-null.
         */
        private int layoutResId;
        private int disabledPosition = -1; // Means no disabling
        private int markedPosition = -1; // Means no marking
        /**
         * Read only by getItemId, and only for CompositeItem rows.
         */
        private boolean stableIds = false;

        /**
         * Used to create list-layout.
         *
         * @param context context to use.
         * @param ressource layout resource ID. Views are looked up by the ids selection_marker,
         *      image1, image2, arrow1, text1, text2, text3, checkbox1, button1, buttonLayout1
         *      and imageLayout; missing views are skipped.
         */
        public CompositeAdapter(Context context, int ressource) {
            // Starts empty with viewType at TYPE_NONE, so the first add sets the row kind.
            this.context   = context;
            this.inflater  = LayoutInflater.from(context);
            this.layoutResId = ressource;
            this.items = new ArrayList();
        }

        /**
         * Uses layout R.layout.composite_list_item_level_2_with_icon.
         *
         * @param context context to use.
         * @param type unused.
         * @param someObjects objects to show; null gives an empty list.
         */
        public CompositeAdapter(Context context, int type, List someObjects) {
            this(context, R.layout.composite_list_item_level_2_with_icon);
            if (someObjects == null) {
                someObjects = new ArrayList();
            }
            // The list is kept by reference, not copied, so this adapter and the caller share it
            // and changes made here show in the caller's list.
            this.items = someObjects;
            // Chooses the row kind now; an empty list leaves TYPE_NONE until the first add.
            this.updateViewType(someObjects);
        }

        /**
         * The row at this position gets a visible selection_marker on its next bind. -1, or any
         * position past the end, marks nothing.
         */
        public final void setMarkedPosition(int position) {
          this.markedPosition = position;
        }


        /**
         * Appends each element by index, then always recomputes viewType, unlike the other add
         * methods. This makes it the only add that picks a new row kind after clear while viewType
         * is still set; null data is ignored.
         */
        public final void addAll(ItemList data) {
            if (data != null) {
                int count = data.size();
                for (int i = 0; i < count; i++) {
                    items.add(data.get(i));
                }
                this.updateViewType(items);
            }
        }


        /**
         * Null is ignored; viewType is recomputed only while it is still TYPE_NONE.
         */
        public final void addAll(Object[] data) {
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    items.add(data[i]);
                }
                if (this.viewType == TYPE_NONE) {
                    this.updateViewType(items);
                }
            }
        }

        /**
         * Goes through add for each element, so the first element decides viewType when none is
         * set yet.
         */
        public final void addAll(ArrayList data) {
            if (data != null) {
                Iterator iterator = data.iterator();
                while (iterator.hasNext()) {
                    this.add(iterator.next());
                }
            }
        }

        /**
         * Once viewType is set, an item of another class is still appended, and getView will later
         * cast it to the first item's class.
         */
        public final void add(Object data) {
            items.add(data);
            if (viewType == TYPE_NONE) {
                this.updateViewType(items);
            }
        }

        /**
         * Matches by equals. A CompositeItem that keeps the base equals, which returns false, is
         * never matched, not even against itself.
         */
        public final void remove(Object data) {
            items.remove(data);
        }

        /**
         * Same equals rule as remove, so a CompositeItem with the base equals is never found.
         */
        public final boolean contains(Object data) {
            return items.contains(data);
        }

         public final void addAll(Vector data) {
              if (data != null) {
                   int size = data.size();
                   for (int i = 0; i < size; i++) {
                        items.add(data.get(i));
                   }
                   if (this.viewType == TYPE_NONE) {
                        this.updateViewType(items);
                   }
              }
         }

        /**
         * viewType is left as it was. After this, add, addAll(Object[]) and addAll(Vector) keep
         * the old row kind, while addAll(ItemList) recomputes it.
         */
        public final void clear() {
            items.clear();
        }

        /**
         * Returns true if there are items of the same type as data. false if empty.
         *
         * @param data object whose class is looked for.
         * @return true if an item has exactly the same class as data.
         */
        public final boolean containsSameType(Object data) {

            // data.getClass() is only evaluated once an item exists, so a null data throws only
            // for a non-empty list. A null item in the list throws as well.
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if ((item.getClass()) == (data.getClass())) { // Exact class match, subclasses do not count.
                    return true;
                }
            }
            return false;
        }

        public final int getCount() {
            return items.size();
        }

        public final Object getItem(int position) {
            return items.get(position);
        }

        public final long getItemId(int position) {
          long id = -1;
          if (viewType == TYPE_HASHMAP) {
            // Map rows take their id from the Long stored under the key -1. That literal is boxed
            // to an Integer, so a map keyed by Long -1L finds nothing and the row falls back to
            // its position.
            Map m = (Map) this.getItem(position);
            Long k = (Long) m.get(-1);
            if (k != null) {
              // Returned as stored, even when it is -1.
              return k;
            }
          }
          else if (viewType == TYPE_COMPOSITE_ITEM && stableIds) {
            // Used only after setStableIds(true). The base getId returns -1, which falls back to
            // the position, so row 3 gets id 3.
            CompositeItem m = (CompositeItem) this.getItem(position);
            id = m.getId();
          }
          
          return (id != -1) ? id : position;
        }

          public final boolean isEnabled(int position) {
              // Only CompositeItem rows can be disabled here, through isSelectable. A position at
              // or past getCount goes to the base adapter instead of throwing.
              if (viewType == TYPE_COMPOSITE_ITEM) {
                  if (position < this.getCount()) {
                      CompositeItem m = (CompositeItem) this.getItem(position);
                      return m.isSelectable();
                  }
              }

              return super.isEnabled(position);
          }


          public final View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null)
            {
                // Inflated without a parent, so the layout root's own layout parameters are not
                // applied.
                view = inflater.inflate(this.layoutResId, null);
                holder = new ViewHolder();
                holder.itemView = view;
                holder.selectionMarker  = view.findViewById(R.id.selection_marker);
                holder.image1  = (ImageView) view.findViewById(R.id.image1);
                holder.image2  = (ImageView) view.findViewById(R.id.image2);
                holder.arrow1  = (ImageView) view.findViewById(R.id.arrow1);
                holder.text1 = (TextView) view.findViewById(R.id.text1);
                holder.text2 = (TextView) view.findViewById(R.id.text2);
                holder.text3 = (TextView) view.findViewById(R.id.text3);
                holder.checkBox1 = (CheckBox) view.findViewById(R.id.checkbox1);
                holder.button1  = (Button) view.findViewById(R.id.button1);
                holder.buttonLayout  = (ViewGroup) view.findViewById(R.id.buttonLayout1);
                holder.imageLayout  = (ViewGroup) view.findViewById(R.id.imageLayout);
                // Caching the children in the tag lets a recycled view skip findViewById. This
                // relies on every row using the same layoutResId.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Object object = this.getItem(position);

            // this.disabledPosition by default is -1 which means nothing.
            if (position == this.disabledPosition) {
              view.setEnabled(false);
            }
            else {
              // Set on every bind because a recycled view may come from the disabled row.
              view.setEnabled(true);
            }

            // this.markedPosition by default is -1 which means nothing.
            if (position == this.markedPosition) {
              if (holder.selectionMarker != null) {
                holder.selectionMarker.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (holder.selectionMarker != null) {
                // INVISIBLE rather than GONE keeps the marker's space, so marked and unmarked rows
                // keep the same layout.
                holder.selectionMarker.setVisibility(View.INVISIBLE);
              }
            }


             // Each item is cast to the class of the first item. A list that mixes classes throws
             // ClassCastException at the first row of another class.
             switch (viewType) {
                 case TYPE_DESTINATION:
                     Destination destination = (Destination) object;
                     if (holder.image1 != null) {
                         RecyclableBitmap recyclableBitmap;
                         recyclableBitmap = ActivityUtils.getDestinationIcon(destination);
                         holder.image1.setImageBitmap(recyclableBitmap.getBitmap());
                     }
                     if (holder.text1 != null) {
                         holder.text1.setText(destination.toString());
                     }
                     if (holder.text2 != null) {
                         holder.text2.setText(destination.getSubtitle());
                     }
                     if (holder.text3 != null) {
                         holder.text3.setText(destination.getDetail());
                     }
                     break;


                 case TYPE_CATEGORY:
                     Category category = (Category) object;
                     if (holder.image1 != null) {
                         Object categoryImage = category.getImage();
                         if (categoryImage != null) {
                       // The category image must be a RecyclableBitmap. Without one, the
                       // search_all drawable is decoded and shown instead.
                       holder.image1.setImageBitmap(((RecyclableBitmap) categoryImage).getBitmap());
                         }
                         else {
                           Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.search_all);
                           holder.image1.setImageBitmap(bitmap);
                         }
                     }

                     if (holder.text1 != null) {
                         holder.text1.setText(category.toString());
                     }
                     break;

               case TYPE_HASHMAP:
                   Map map = (Map) object;
                   // Keys are the view ids themselves: R.id.image1 maps to a drawable resource id
                   // and R.id.text1 to a String. The holder fields are used without null checks,
                   // so a layout lacking those views throws when the key is present. A missing key
                   // leaves the recycled row's content in place.
                   if (map.containsKey(R.id.image1)) {
                       holder.image1.setImageResource((Integer) map.get(R.id.image1));
                   }
                   if (map.containsKey(R.id.text1)) {
                       String s = (String) map.get(R.id.text1);
                       holder.text1.setText(s);
                   }
                   break;

                case TYPE_SEARCH_RESULT:
                    SearchResult searchResult = (SearchResult) object;

                    // The icon image must be a RecyclableBitmap. With no icon, image1 is cleared
                    // so a recycled row does not keep the previous row's image.
                    if (holder.image1 != null && searchResult.icon != null) {
                        holder.image1.setImageBitmap(((RecyclableBitmap) searchResult.icon.image).getBitmap());
                    } else if (holder.image1 != null) {
                        holder.image1.setImageDrawable(null);
                    }

                    if (holder.text1 != null) {
                        holder.text1.setText(searchResult.title);
                    }

                    if (holder.text2 != null) {
                        holder.text2.setText(searchResult.subtitle);
                    }

                    break;

               case TYPE_COMPOSITE_ITEM:
                   CompositeItem compositeItem = (CompositeItem) object;
                   
                   if (holder.image1 != null) {
                     // The item fills image1 itself, so clearing a stale image on a recycled row
                     // is up to loadImage.
                     compositeItem.loadImage(holder.image1);
                   }

                   String title = compositeItem.getTitle();
                   if (holder.text1 != null) {
                       // Null becomes an empty string so a recycled row does not keep the previous
                       // title; text2 and text3 follow the same rule.
                       if (title == null) {
                         title = "";
                       }
                       holder.text1.setText(title);
                   }

                   String subtitle = compositeItem.getSubtitle();
                   if (holder.text2 != null) {
                       if (subtitle == null) {
                         subtitle = "";
                       }
                       holder.text2.setText(subtitle);
                   }

                   String detailText = compositeItem.getDetail();
                   if (holder.text3 != null) {
                       if (detailText == null) {
                         detailText = "";
                       }
                       holder.text3.setText(detailText);
                   }

                   // Runs after the standard fields, so the item can override them or fill extra
                   // views such as checkBox1, button1 and buttonLayout.
                   compositeItem.bindViewHolder(holder);
                   break;

                case TYPE_FILE:
                    File file = (File) object;
                    if (holder.text1 != null) {
                        holder.text1.setText(file.getName());
                    }

                    if (holder.text2 != null) {
                        // Shows the size in bytes as a bare number; File.length gives 0 for a file
                        // that does not exist.
                        holder.text2.setText(Long.toString(file.length()));
                    }

                    break;

                default:
                    // TYPE_NONE rows set only text1, from toString. Images and the other texts
                    // keep what the recycled view had.
                    if (holder.text1 != null) {
                      holder.text1.setText(object.toString());
                    }
             }

            return view;
          }

          public final void setStableIds(boolean ids)
          {
            // Changes nothing for rows that are not CompositeItem, and is read on each getItemId
            // call.
            this.stableIds  = ids;
          }

      private void updateViewType(List items) {
        // An empty list resets the kind to TYPE_NONE.
        if (items.size() == 0) {
                  viewType = TYPE_NONE;
              } else {
                  Object obj = items.get(0);

                  // Checks run in this order and the first match wins, so an item that is both a
                  // CompositeItem and a Map is treated as a CompositeItem.
                  if (obj instanceof CompositeItem) {
                      viewType = TYPE_COMPOSITE_ITEM;
                  } else if (obj instanceof Destination) {
                      viewType = TYPE_DESTINATION;
                  } else if (obj instanceof Category) {
                      viewType = TYPE_CATEGORY;
                  } else if (obj instanceof SearchResult) {
                      viewType = TYPE_SEARCH_RESULT;
                    } else if (obj instanceof File) {
                      viewType = TYPE_FILE;
                  } else if (obj instanceof Map) {
                      viewType = TYPE_HASHMAP;
                  } else {
                        // Unknown classes are logged only when AppConfig.debug is set, and they
                        // fall back to TYPE_NONE.
                        if (AppConfig.debug) {  Log.d("CompositeAdapter", "CompositeAdapter: Unknown type T"); }


                      viewType = TYPE_NONE;
                  }
              }
      }

  }
