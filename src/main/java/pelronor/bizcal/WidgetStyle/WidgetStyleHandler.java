/*
 * Builds a preview catalogue of all styles. The constructor walks WidgetStyleStaticHandler in
 * display order, wraps each WidgetStyle in a Style entry keyed by its id, and records the ids in a
 * list so that positions and ids can be converted both ways. No method here changes the map or
 * list after construction.
 */
package pelronor.bizcal.WidgetStyle;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

//used to display all styles for preview
public class WidgetStyleHandler {

    HashMap styleMap = new HashMap();
    ArrayList styleList = new ArrayList();     //style ids in the order defined in WidgetStyleStaticHandler

    public class Style {
        public int styleID;
        public WidgetStyle widgetStyle;
        /**
         * The constructor creates every entry with a null view, so getViewForID returns null
         * unless other code assigns this public field.
         */
        public View view;
        Style(int styleID,WidgetStyle widgetStyle, View view) {
            this.styleID = styleID;
            this.widgetStyle = widgetStyle;
            this.view = view;
        }
    }

    public WidgetStyleHandler(int width) {
        //fill map and list with Style-Items
        for (int item = 0; item < WidgetStyleStaticHandler.size(); item++) {
            WidgetStyle widgetStyle = WidgetStyleStaticHandler.getStyleAt(item);
            Style style = new Style(widgetStyle.getId(),widgetStyle,null);
            styleMap.put(widgetStyle.getId(), style);
            styleList.add(widgetStyle.getId());
        }
    }

    /**
     * Builds a fresh WidgetStyle through the static table rather than returning the instance
     * stored in the map.
     */
    public WidgetStyle getStyleForID(Integer id) {
        return WidgetStyleStaticHandler.getStyleForID(id);
    }

    public View getViewForID(Integer id) {
        // An id missing from the map makes get return null, and reading view then throws a
        // NullPointerException.
        return ((Style)styleMap.get(id)).view;
    }

    public Style getStyleAt(int location) {
        // The list holds boxed Integers: the cast unboxes, and get autoboxes again, so the lookup
        // matches the Integer keys the constructor stored.
        int id = (int)styleList.get(location);
        return (Style) styleMap.get(id);
    }

    public int getPositionOfStyle(int styleID) {
        for (int i = 0; i < styleList.size(); i++) {
            int id = (int)styleList.get(i);
            if (id == styleID) {
                return i;
            }
        }
        // An unknown id falls back to position 0, the first style in display order (id 9), instead
        // of signalling an error.
        return 0;
    }

    public int size() {
        return WidgetStyleStaticHandler.size();
    }

}
