/*
 * Part of the stand-in for the app's web service (see StubServer): the merchant service's REST
 * pages (merchantUrl + "/rest/...php") that the store screens read, answered from the store,
 * product, businesshours, category and review tables of the seed.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Merchant {

    private static final List<Engine.Key> LISTING = Engine.keys("store_name thumb_img store_id branch_id");
    private static final List<Engine.Key> DETAIL = Engine.keys("name type store_id address description lat total_review long "
            + "ratting sms~no email website categoery_id phone~no images storelogo featured thumbnail created_at updated_at "
            + "openstatus morephoto is_verified businesshours[businesshours/storeid:days,hours_from,hours_to]");
    private static final List<Engine.Key> NEARBY = Engine.keys("store_id storelogo name address distance latitude longitude featured ratting thumbnail");
    private static final List<Engine.Key> PRODUCT = Engine.keys("name image price quantity");
    private static final List<Engine.Key> CATEGORY = Engine.keys("category_id name image type");
    private static final List<Engine.Key> REVIEW = Engine.keys("name rating comment");

    private Merchant() {
    }

    static Map<String, Object> run(String path, StubServer.Req r) {
        synchronized (StubServer.store) {
            if (path.endsWith("/manage_products.php")) {
                return Collections.singletonMap("Products", rows("product", "storeid", r.p("storeid"), PRODUCT));
            }
            if (path.endsWith("/detail_store.php") && r.p("action").equals("getStoreListing")) {
                return Collections.singletonMap("data", rows("store", "mallid", r.p("iMallId"), LISTING));
            }
            if (path.endsWith("/detail_store.php")) {
                return Collections.singletonMap("Stores", rows("store", "id", r.p("store_id"), DETAIL));
            }
            if (path.endsWith("/category.php")) {
                return Collections.singletonMap("category", rows("category", "id", "", CATEGORY));
            }
            if (path.endsWith("/review.php")) {
                return Collections.singletonMap("review", rows("review", "storeid", r.p("store_id"), REVIEW));
            }
            if (path.endsWith("/nearbystore.php")) {
                List<Object> all = rows("store", "categoryid", r.p("category_id"), NEARBY);
                String q = r.p("search").toLowerCase();
                all.removeIf(o -> !String.valueOf(((Map<?, ?>) o).get("name")).toLowerCase().contains(q));
                int from = r.p("from").matches("\\d+") ? Integer.parseInt(r.p("from")) : 0;
                int size = r.p("to").matches("\\d+") ? Integer.parseInt(r.p("to")) : all.size();
                return Collections.singletonMap("Stores", all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size)));
            }
            return Engine.fail("Unknown page", "INVALID_ACTION");
        }
    }

    private static List<Object> rows(String table, String col, String value, List<Engine.Key> keys) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> row : StubServer.store.t(table)) {
            if (value.isEmpty() || value.equals(row.get(col))) {
                out.add(Engine.format(row, keys, table, new Engine.Ctx()));
            }
        }
        return out;
    }
}
