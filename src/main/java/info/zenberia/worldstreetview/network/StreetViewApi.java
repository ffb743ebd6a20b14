/*
 * Wraps the app's server calls as static methods that block the calling thread, so they belong on
 * a worker thread. Account, favourite and history calls read the signed-in user's token from
 * AppState.currentUser and put it in a Gson JsonObject. postJsonEncrypted then serializes that
 * object, encrypts it with DesCipher, Base64-encodes it, posts it as form field "data" with a
 * device_id header, and parses the reply with org.json. Lookup calls (panos, POIs, map layers,
 * config) use plain GET requests with query parameters and map the reply's "data" into model
 * objects. Replies carry success plus either data or err_code/err_msg. Some methods turn a refusal
 * into an unchecked StreetViewException; others fold every failure into false, null or an empty
 * list.
 */
package info.zenberia.worldstreetview.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.model.LatLng;
import info.zenberia.worldstreetview.model.LevelSize;
import info.zenberia.worldstreetview.model.ListResult;
import info.zenberia.worldstreetview.model.MapLayer;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.PanoResult;
import info.zenberia.worldstreetview.model.PoiItem;
import info.zenberia.worldstreetview.model.SVPoi;
import info.zenberia.worldstreetview.model.SavedPanoItem;
import info.zenberia.worldstreetview.model.ShareInfo;
import info.zenberia.worldstreetview.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用同步方式来进行网络请求
 */
public class StreetViewApi {

    /**
     * 修改用户信息
     * @param nickName 昵称
     * @param remark 备注
     */
    public static boolean updateUserInfo(String nickName, String remark){
        // With nobody signed in, returns false without sending anything. Otherwise the server's
        // boolean "data" field is the result.
        User user = AppState.currentUser;
        if(user==null) return false;

        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_update_info.php";
        AppState.writeLog("Network","URL===>"+url);
        JsonObject json = new JsonObject();
        json.addProperty("token", user.getToken());
        json.addProperty("nickName", nickName);
        json.addProperty("remark", remark);

        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "updateUserInfo Response:"+object.toString());
            // A refused update becomes a StreetViewException with the server's err_code and
            // err_msg. That exception type is unchecked, since no method here declares it.
            if(object.getBoolean("success")){
                return object.getBoolean("data");
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            // The server's exception passes to the caller unchanged. Anything else is printed and
            // gives false, including the exception from object.toString() when postJsonEncrypted
            // returned null after a network or parse failure.
            if(e instanceof StreetViewException) throw (StreetViewException)e;

            e.printStackTrace();
        }
        return false;
    }

    /**
     * 登出
     * @param token
     */
    public static boolean logout(String token) {
        // Uses the token argument rather than AppState.currentUser, so it does not depend on a
        // user object being held.
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_logout.php";
        AppState.writeLog("Network", "URL===>"+url);
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        try {
            JSONObject object = postJsonEncrypted(url, json);

            if(object.getBoolean("success")){
                return true;
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            // There is no rethrow here, so the StreetViewException raised for a refused logout is
            // swallowed too. Every failure, server-side or network, gives false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存收藏
     * @param panoId
     * @param heading
     * @param pitch
     * @param zoom
     * @param lat
     * @param lng
     * @return 是否成功
     */
    public static boolean saveFavorite(String panoId, double heading, double pitch, double zoom, double lat, double lng){
        // Sends the full camera state (heading, pitch, zoom) along with the position. Only the
        // success flag decides the result; the reply's data field is ignored.
        User user = AppState.currentUser;
        if(user==null) return false;
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_save_fav.php";
        AppState.writeLog("Network","URL===>"+url);
        JsonObject json = new JsonObject();
        json.addProperty("token", user.getToken());
        json.addProperty("panoId", panoId);
        json.addProperty("lat", lat);
        json.addProperty("lng", lng);
        json.addProperty("heading", heading);
        json.addProperty("pitch", pitch);
        json.addProperty("zoom", zoom);

        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "saveFav Response:"+object.toString());
            if(object.getBoolean("success")){
                return true;
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            // A refusal reaches the caller as StreetViewException; transport or parse failures
            // return false.
            if(e instanceof StreetViewException) throw (StreetViewException)e;
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查询是否已经收藏
     * @param panoId
     * @return 是否已收藏
     */
    public static boolean isFavorite(String panoId){
        // The result is the server's "data" flag. False therefore covers "not saved", "no
        // signed-in user" and "network failure" alike.
        User user = AppState.currentUser;
        if(user==null) return false;
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_check_fav.php";
        AppState.writeLog("Network","URL===>"+url);
        JsonObject json = new JsonObject();
        json.addProperty("token", user.getToken());
        json.addProperty("panoId", panoId);
        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "saveFav Response:"+object.toString());
            if(object.getBoolean("success")){
                return object.getBoolean("data");
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            if(e instanceof StreetViewException) throw (StreetViewException)e;
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 取消收藏
     * @param panoId
     * @return 是否成功
     */
    public static boolean cancelFavorite(String panoId){
        // The result is the server's boolean data field, not the success flag. So a successful
        // reply can still yield false.
        User user = AppState.currentUser;
        if(user==null) return false;
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_cancel_fav.php";
        AppState.writeLog("Network","URL===>"+url);
        JsonObject json = new JsonObject();
        json.addProperty("token", user.getToken());
        json.addProperty("panoId", panoId);
        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "saveFav Response:"+object.toString());
            if(object.getBoolean("success")){
                return object.getBoolean("data");
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            if(e instanceof StreetViewException) throw (StreetViewException)e;
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取分享信息
     * @param token
     */
    public static ShareInfo getShareInfo(String token) {
        // The token itself is the whole encrypted payload, sent as a raw string through
        // postStringEncrypted instead of inside a JSON object.
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_share_info.php";
        JSONObject object = postStringEncrypted(url, token);
        // postStringEncrypted returns null on network or parse failure. This check keeps the
        // dereference below from throwing.
        if(object==null) return null;
        try {
            AppState.log("getShareInfo Response==>"+object.toString());
            // The success flag is not consulted. A reply without a "data" object throws
            // JSONException, and null is returned.
            JSONObject data = object.getJSONObject("data");
            // Gson binds data's keys to ShareInfo's fields and ignores keys that have no matching
            // field.
            Gson g = new Gson();
            return g.fromJson(data.toString(),ShareInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取收藏列表
     * @param page 第几页
     * @param size 每页的大小
     * @return 列表结果，包含总数和列表
     */
    public static ListResult<SavedPanoItem> getFavoriteList(int page, int size){
        // Expects a signed-in user, since currentUser's token is read directly. page and size are
        // passed to the server unchanged.
        List<SavedPanoItem> result = new ArrayList<>();
        ListResult<SavedPanoItem> listResult = new ListResult<>();
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_fav_list.php";
        JsonObject json = new JsonObject();
        json.addProperty("token", AppState.currentUser.getToken());
        json.addProperty("page",page);
        json.addProperty("size",size);

        int total = 0;
        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "getFavList Response:"+object.toString());
            if(object.getBoolean("success")){
                JSONObject data = object.getJSONObject("data");
                JSONArray array = data.getJSONArray("list");
                // total is read before the items. If a later item fails to parse, the caller keeps
                // the server's total but only the items read before the error. Example: if the
                // third of ten items lacks "uid", the result holds the reported total and two
                // items.
                total = data.getInt("total");
                for(int i=0;i<array.length();i++){
                    JSONObject item = array.getJSONObject(i);
                    SavedPanoItem panoItem = new SavedPanoItem();
                    String address = item.getString("address");
                    panoItem.setAddress(address);
                    int id = item.getInt("id");
                    panoItem.setId(id);
                    double lat = item.getDouble("lat");
                    panoItem.setLat(lat);
                    double lng = item.getDouble("lng");
                    panoItem.setLng(lng);
                    String panoId = item.getString("pano_id");
                    panoItem.setPanoId(panoId);
                    int uid = item.getInt("uid");
                    panoItem.setUid(uid);
                    // For favourites, create_time fills visitTime; history fills it from
                    // visit_time. One SavedPanoItem field thus serves both lists.
                    long visitTime = item.getLong("create_time");
                    panoItem.setVisitTime(visitTime);
                    // The "fav" type tag tells these items apart from history entries, which are
                    // tagged "history".
                    panoItem.setType("fav");

                    result.add(panoItem);
                }
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            // The StreetViewException for a refused request is caught here as well. A refusal
            // therefore yields total 0 and an empty list, not an exception.
            e.printStackTrace();
        }
        listResult.setTotal(total);
        listResult.setList(result);
        return listResult;
    }

    /**
     * 获取历史记录（发送给服务器的）
     * @param page 第几页
     * @param size 每页的大小
     * @return 列表结果，包含总数和列表
     */
    public static ListResult<SavedPanoItem> getHistoryList(int page, int size){
        List<SavedPanoItem> result = new ArrayList<>();
        ListResult<SavedPanoItem> listResult = new ListResult<>();
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_history_list.php";
        JsonObject json = new JsonObject();
        // Expects a signed-in user, since the token is read without a check.
        json.addProperty("token", AppState.currentUser.getToken());
        json.addProperty("page",page);
        json.addProperty("size",size);

        int total = 0;
        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "saveFav Response:"+object.toString());
            if(object.getBoolean("success")){
                JSONObject data = object.getJSONObject("data");
                JSONArray array = data.getJSONArray("list");
                total = data.getInt("total");
                for(int i=0;i<array.length();i++){
                    JSONObject item = array.getJSONObject(i);
                    SavedPanoItem panoItem = new SavedPanoItem();
                    String address = item.getString("address");
                    panoItem.setAddress(address);
                    int id = item.getInt("id");
                    panoItem.setId(id);
                    double lat = item.getDouble("lat");
                    panoItem.setLat(lat);
                    double lng = item.getDouble("lng");
                    panoItem.setLng(lng);
                    String panoId = item.getString("pano_id");
                    panoItem.setPanoId(panoId);
                    panoItem.setType("history");
                    int uid = item.getInt("uid");
                    panoItem.setUid(uid);
                    // History rows carry visit_time where favourites carry create_time.
                    long visitTime = item.getLong("visit_time");
                    panoItem.setVisitTime(visitTime);
                    result.add(panoItem);
                }
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            // Failures are swallowed as in getFavoriteList. A refusal returns total 0 with no
            // items; a parse error part-way keeps the items read so far.
            e.printStackTrace();
        }
        listResult.setTotal(total);
        listResult.setList(result);
        return listResult;
    }

    /**
     * 删除收藏
     * @param id
     */
    public static boolean deleteFavorite(int id){
        // Takes the numeric record id that the list calls store in SavedPanoItem, not a pano id.
        // Requires a signed-in user.
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_delete_fav.php";

        JsonObject json = new JsonObject();
        json.addProperty("token", AppState.currentUser.getToken());
        json.addProperty("id", id);

        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "deleteFav Response:"+object.toString());
            // Only success is checked. A refusal, a network error or a null reply (whose toString
            // throws inside the try) all give false, and nothing is thrown.
            if(object.getBoolean("success")){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除历史
     * @param id
     */
    public static boolean deleteHistory(int id){
        // Removes a history row by the record id from getHistoryList. Requires a signed-in user.
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_delete_history.php";

        JsonObject json = new JsonObject();
        json.addProperty("token", AppState.currentUser.getToken());
        json.addProperty("id", id);

        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "deleteHistory Response:"+object.toString());
            if(object.getBoolean("success")){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 注销账号
     */
    public static boolean unregister(){
        // Sends only the token. The outcome is reduced to true on success and false for any
        // refusal or failure.
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_unregister.php";

        JsonObject json = new JsonObject();
        json.addProperty("token", AppState.currentUser.getToken());

        try {
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "deleteHistory Response:"+object.toString());
            if(object.getBoolean("success")){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取用户信息
     * @param token
     */
    public static User getUserByToken(String token) {
        // The token travels as a query parameter on a plain GET, outside the encrypted POST path.
        // The logged URL leaves the query string out.
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_auth.php?token="+token;
        AppState.writeLog("Network", "URL===>"+AppConfig.getInstance().getApiUrl()+"/api/streetview_auth.php");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            // The HTTP status is not checked; any body that parses as JSON with the expected
            // fields is accepted.
            Response response = call.execute();
            String result = response.body().string();
            JSONObject object = new JSONObject(result);
            // Every field read below must be present with the right type. One missing key throws
            // JSONException, and the method returns null.
            if(object.getBoolean("success")){
                JSONObject data = object.getJSONObject("data");
                User resultUser = new User();
                String nickName = data.getString("nick_name");
                resultUser.setNickName(nickName);
                // The token is copied from the argument, not read from the reply.
                resultUser.setToken(token);
                String avatar = data.getString("avatar");
                resultUser.setAvatar(avatar);
                int favCount = data.getInt("fav_count");
                int followCount = data.getInt("follow_count");
                int followerCount = data.getInt("follower_count");
                int historyCount = data.getInt("history_count");
                String remark = data.getString("remark");
                int submitCount = data.getInt("submit_count");
                int uid = data.getInt("uid");
                long vipExpireTime = data.getLong("vip_expire_time");
                resultUser.setFavCount(favCount);
                resultUser.setFollowCount(followCount);
                resultUser.setFollowerCount(followerCount);
                resultUser.setHistoryCount(historyCount);
                resultUser.setRemark(remark);
                resultUser.setSubmitCount(submitCount);
                resultUser.setUid(uid);
                resultUser.setVipExpireTime(vipExpireTime);
                return resultUser;
            }else{
                // Only IOException and JSONException are caught below, so this StreetViewException
                // reaches the caller. Network and parse failures give null.
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取POI列表
     * @param page
     * @param pageSize
     */
    public static List<SVPoi> getPoiList(int page,int pageSize){

        // page and pageSize go straight into the query. Items are read from data.list, and the
        // success flag is not consulted.
        String url = AppConfig.getInstance().getApiUrl() + "/api/poi_list.php?page="+page+"&size="+pageSize;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();

            JSONObject object = new JSONObject(result);
            JSONObject data = object.getJSONObject("data");
            JSONArray array = data.getJSONArray("list");
            List<SVPoi> list = new ArrayList<>();
            // The list is returned only after every item parses. One bad item discards the whole
            // page, and the fallback below gives an empty list.
            for(int i=0;i<array.length();i++){
                JSONObject obj = array.getJSONObject(i);
                SVPoi poi = new SVPoi();
                poi.setPid(obj.getInt("poi_id"));
                poi.setName(obj.getString("poi_name"));
                poi.setThumb(obj.getString("poi_thumb"));
                poi.setYaw(obj.getDouble("poi_yaw"));
                poi.setPitch(obj.getDouble("poi_pitch"));
                poi.setPanoId(obj.getString("poi_pano_id"));
                list.add(poi);
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Failure yields a fresh empty list, so callers never receive null.
        return new ArrayList<>();
    }

    /**
     * 根据经纬度获取Pano
     * @param lat
     * @param lng
     */
    public static PanoResult getPanoByLatLng(double lat, double lng, double zoom) {
        // The result is created before the request, so both the normal and the failure path return
        // a non-null PanoResult. Sources that are absent leave their slot unset.
        PanoResult result = new PanoResult();
        // The int cast truncates zoom, e.g. 15.8 becomes 15. lat and lng are printed with
        // Double.toString, e.g. 31.0 appears as "31.0".
        String url = AppConfig.getInstance().getApiUrl()+"/api/get_pano_by_latlng.php?lat="+lat+"&lng="+lng+"&zoom="+((int)zoom);
        AppState.writeLog("Network", "URL===>"+url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String d = response.body().string();
            JSONObject object = new JSONObject(d);
            JSONObject data = object.getJSONObject("data");

            // Each of the two source blocks is optional and parsed on its own. A missing block
            // leaves its slot in PanoResult unset.
            if(data.has("google")){
                PanoInfo info = new PanoInfo();
                JSONObject google = data.getJSONObject("google");
                List<LevelSize> sizes = new ArrayList<>();
                // sizes is optional as well. Without it the pano gets an empty level list.
                if(google.has("sizes")){
                    JSONArray sizesArray = google.getJSONArray("sizes");
                    for(int i=0;i<sizesArray.length();i++){
                        JSONObject obj = sizesArray.getJSONObject(i);
                        LevelSize levelSize = new LevelSize(obj.getInt("level"),obj.getInt("width"),obj.getInt("height"));
                        sizes.add(levelSize);
                    }
                }
                info.setPanoId(google.getString("panoId"));
                info.setAddress(google.getString("address"));
                info.setLat(google.getDouble("lat"));
                info.setLng(google.getDouble("lng"));
                info.setYaw(google.getDouble("yaw"));
                info.setThumbUrl(google.getString("thumbUrl"));
                // Type 1 marks panos from this block and type 2 those from the next.
                // getPanoInfoById instead takes the type from the reply.
                info.setType(1);
                info.setLevelSizes(sizes);

                result.setGooglePano(info);
            }

            // This block is parsed after the first one. A JSON error here still returns a result
            // that already holds the first pano.
            if(data.has("qq")){
                PanoInfo info = new PanoInfo();
                JSONObject qq = data.getJSONObject("qq");
                List<LevelSize> sizes = new ArrayList<>();
                if(qq.has("sizes")){
                    JSONArray sizesArray = qq.getJSONArray("sizes");
                    for(int i=0;i<sizesArray.length();i++){
                        JSONObject obj = sizesArray.getJSONObject(i);
                        LevelSize levelSize = new LevelSize(obj.getInt("level"),obj.getInt("width"),obj.getInt("height"));
                        sizes.add(levelSize);
                    }
                }
                info.setPanoId(qq.getString("panoId"));
                info.setAddress(qq.getString("address"));
                info.setLat(qq.getDouble("lat"));
                info.setLng(qq.getDouble("lng"));
                info.setYaw(qq.getDouble("yaw"));
                info.setThumbUrl(qq.getString("thumbUrl"));
                info.setType(2);
                info.setLevelSizes(sizes);

                result.setQqPano(info);
            }

            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On failure the partly filled result is returned rather than null.
        return result;
    }

    /**
     * 获取PanoImage
     * @param panoId
     * @param width
     * @param height
     * @param heading
     * @param pitch
     * @param fov
     */
    public static Bitmap fetchPanoImage(String panoId,int width,int height,double heading,double pitch,double fov){
        // Uses a fixed image host rather than AppConfig's API URL. Parameters are concatenated
        // without encoding, so panoId must already be URL-safe; doubles appear as, e.g., "90.0".
        String url = "http://panoimage.example/japi/panoImage/getPanoImage?panoId="+panoId+"&width="+width
                +"&height="+height+"&heading="+heading+"&pitch="+pitch+"&fov="+fov;
        AppState.log("getPanoImage:"+url);

        // Both the whole call and the connect step are limited to 100 seconds. The other methods
        // use a client with default settings.
        OkHttpClient client = new OkHttpClient.Builder().callTimeout(100, TimeUnit.SECONDS).connectTimeout(100, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            byte[] bytes = response.body().bytes();
            // decodeByteArray returns null when the bytes are not a decodable image, such as an
            // error body. So null can mean failure or unusable content.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据Pano的id获取Pano信息
     * @param panoId
     */
    public static PanoInfo getPanoInfoById(String panoId) {
        // Here data holds a single pano that includes tileUrl and supplies its own type, unlike
        // the two-source reply of getPanoByLatLng.
        String url = AppConfig.getInstance().getApiUrl()+"/api/get_pano_by_pano_id.php?panoId="+panoId;
        AppState.writeLog("Network", "URL===>"+url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String d = response.body().string();
            JSONObject object = new JSONObject(d);
            JSONObject data = object.getJSONObject("data");
            List<LevelSize> sizes = new ArrayList<>();
            // sizes is optional; all other keys below are required.
            if(data.has("sizes")){
                JSONArray sizesArray = data.getJSONArray("sizes");
                for(int i=0;i<sizesArray.length();i++){
                    JSONObject obj = sizesArray.getJSONObject(i);
                    LevelSize levelSize = new LevelSize(obj.getInt("level"),obj.getInt("width"),obj.getInt("height"));
                    sizes.add(levelSize);
                }
            }
            // A missing required key throws JSONException and the method returns null. The caller
            // therefore receives either a fully filled PanoInfo or null.
            PanoInfo info = new PanoInfo();
            info.setPanoId(data.getString("panoId"));
            info.setAddress(data.getString("address"));
            info.setLat(data.getDouble("lat"));
            info.setLng(data.getDouble("lng"));
            info.setYaw(data.getDouble("yaw"));
            info.setTileUrl(data.getString("tileUrl"));
            info.setThumbUrl(data.getString("thumbUrl"));
            info.setType(data.getInt("type"));
            info.setLevelSizes(sizes);
            return info;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据Pano的id和位置获取Pano信息
     * @param panoId
     * @param lat
     * @param lng
     */
    public static PanoInfo getPanoInfoByLocation(String panoId, double lat, double lng) {
        // Same endpoint as getPanoInfoById with lat and lng added to the query. Parsing and
        // failure handling are identical.
        String url = AppConfig.getInstance().getApiUrl()+"/api/get_pano_by_pano_id.php?panoId="+panoId+"&lat="+lat+"&lng="+lng;
        AppState.writeLog("Network", "URL===>"+url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String d = response.body().string();
            JSONObject object = new JSONObject(d);
            JSONObject data = object.getJSONObject("data");
            List<LevelSize> sizes = new ArrayList<>();
            if(data.has("sizes")){
                JSONArray sizesArray = data.getJSONArray("sizes");
                for(int i=0;i<sizesArray.length();i++){
                    JSONObject obj = sizesArray.getJSONObject(i);
                    LevelSize levelSize = new LevelSize(obj.getInt("level"),obj.getInt("width"),obj.getInt("height"));
                    sizes.add(levelSize);
                }
            }
            PanoInfo info = new PanoInfo();
            info.setPanoId(data.getString("panoId"));
            info.setAddress(data.getString("address"));
            info.setLat(data.getDouble("lat"));
            info.setLng(data.getDouble("lng"));
            info.setYaw(data.getDouble("yaw"));
            info.setTileUrl(data.getString("tileUrl"));
            info.setThumbUrl(data.getString("thumbUrl"));
            info.setType(data.getInt("type"));
            info.setLevelSizes(sizes);
            return info;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询POI
     * @param keyword
     */
    public static List<PoiItem> searchPoi(String keyword) {
        String url = null;
        try {
            // This is the only query value that gets encoded. URLEncoder turns spaces into "+" and
            // non-ASCII characters into UTF-8 percent escapes, e.g. "a b" becomes "a+b".
            url = AppConfig.getInstance().getApiUrl()+"/api/search_poi.php?keyword="+ URLEncoder.encode(keyword,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();

            JSONObject result = new JSONObject(response.body().string());
            // Here data is the array itself, not an object wrapping a list.
            JSONArray array = result.getJSONArray("data");
            List<PoiItem> list = new ArrayList<>();
            for(int i=0;i<array.length();i++){
                JSONObject item = array.getJSONObject(i);
                String placeId = item.getString("place_id");
                String address = item.getString("address");
                String country = item.getString("country");

                // Coordinates sit in a nested location object and are combined into one LatLng.
                double lat = item.getJSONObject("location").getDouble("lat");
                double lng = item.getJSONObject("location").getDouble("lng");

                PoiItem poiItem = new PoiItem();
                poiItem.setAddress(address);
                poiItem.setCountry(country);
                // The string place_id becomes the item's id.
                poiItem.setId(placeId);
                poiItem.setLocation(new LatLng(lat, lng));
                list.add(poiItem);
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 获取地图图层
     */
    public static List<MapLayer> getMapLayers(){

        // The layer list takes no parameters, and the success flag is not checked.
        String url = AppConfig.getInstance().getApiUrl() + "/api/map_layers_android.php";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();

            JSONObject object = new JSONObject(result);
            JSONObject data = object.getJSONObject("data");
            JSONArray array = data.getJSONArray("list");
            List<MapLayer> list = new ArrayList<>();
            for(int i=0;i<array.length();i++){
                JSONObject obj = array.getJSONObject(i);
                // Both tile fields arrive as strings. tiles holds a JSON-encoded array, and
                // over_tiles holds a comma-separated list.
                String tilesText = obj.getString("tiles");
                String overTilesText = obj.getString("over_tiles");
                // Only the first template in the tiles array is used. An empty array makes get(0)
                // throw, and the whole call then returns an empty list.
                JSONArray tilesArray = new JSONArray(tilesText);
                // 图层序号从1开始
                MapLayer layer = new MapLayer(obj.getInt("id"),obj.getString("name"),tilesArray.get(0).toString(),obj.getInt("maxzoom"),obj.getInt("minzoom"),i+1,(float)obj.getDouble("scale"));
                // For example, "a,b" gives {"a","b"}. An empty string gives an empty array rather
                // than the {""} that split would return.
                if(overTilesText.length()>0){
                    String[] overTiles = overTilesText.split(",");
                    layer.setOverTiles(overTiles);
                }else{
                    layer.setOverTiles(new String[]{});
                }

                list.add(layer);
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any network or parse failure discards every layer and returns an empty list.
        return new ArrayList<>();
    }

    /**
     * 获取活动页面地址
     */
    public static String getActivityUrl() {
        // The payload is an empty string, encrypted like any other body. The request therefore
        // carries no parameters beyond the device_id header.
        String url = AppConfig.getInstance().getApiUrl() + "/api/activity_streetview.php";
        try {
            JSONObject object = postStringEncrypted(url, "");
            // A null reply from postStringEncrypted throws here, and the catch turns that into
            // null.
            AppState.writeLog("Network", "URL===>" + object.toString());
            // Returns data.url only when success is true; otherwise null.
            if (object.getBoolean("success")) {
                JSONObject data = object.getJSONObject("data");
                return data.getString("url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取配置信息
     */
    public static AppConfig fetchConfig(String channel){
        // The URL is built from the current AppConfig's apiUrl, so an instance must already be
        // usable. channel is appended without encoding.
        String url = AppConfig.getInstance().getApiUrl() + "/api/config_android_street.php?channel="+channel;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            JSONObject object = new JSONObject(result);
            JSONObject data = object.getJSONObject("data");
            // A new AppConfig is built and returned. This method does not install it as
            // AppConfig.getInstance(); applying it is up to the caller.
            AppConfig config = new AppConfig();
            String apiUrl = data.getString("apiUrl");
            config.setApiUrl(apiUrl);
            String googleMapApiUrl = data.getString("googleMapApiUrl");
            config.setGoogleMapApiUrl(googleMapApiUrl);
            String googlePanoUrl = data.getString("googlePanoUrl");
            config.setGooglePanoUrl(googlePanoUrl);
            String googleStreetTileUrl = data.getString("googleStreetTileUrl");
            config.setGoogleStreetTileUrl(googleStreetTileUrl);
            String qqStreetViewTileUrl = data.getString("qqStreetTileUrl");
            config.setQqStreetViewTileUrl(qqStreetViewTileUrl);
            double earthAdRate = data.getDouble("earthAdRate");
            config.setEarthAdRate(earthAdRate);
            double streetViewAdRate = data.getDouble("streetViewAdRate");
            config.setStreetViewAdRate(streetViewAdRate);
            String googleUrl = data.getString("googleUrl");
            config.setGoogleUrl(googleUrl);
            boolean displayAd = data.getBoolean("displayAd");
            // Every key read up to here is required. One missing key sends the whole call to the
            // catch and returns null.
            config.setDisplayAd(displayAd);

            // enterPos has the form "lat,lng", e.g. "31.2,121.5" gives enterLat 31.2 and enterLng
            // 121.5. Fewer than two parts or a non-number throws, and the whole config is dropped
            // in favour of null.
            String enterPos = data.getString("enterPos");
            if(enterPos!=null){
                String[] posTextArray = enterPos.split(",");
                config.setEnterLat(Double.parseDouble(posTextArray[0]));
                config.setEnterLng(Double.parseDouble(posTextArray[1]));
            }

            return config;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 代理同步Json请求，其中，请求是POST形式，内容经过DES加密传输
     * @param url
     * @param obj
     */
    public static JSONObject postJsonEncrypted(String url, Object obj) {
        String key= "YOUR_KEY";
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        // Gson writes a JsonObject argument as its JSON tree, and any other object by its fields.
        String json = gson.toJson(obj);

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        // DesCipher.encryptDes receives those bytes together with the key string.
        byte[] cipherBytes = DesCipher.encryptDes(json.getBytes(), key);
        // NO_WRAP keeps the Base64 text on one line, without the line breaks the DEFAULT flag
        // inserts every 76 characters.
        String cipher = Base64.encodeToString(cipherBytes, Base64.NO_WRAP);

        // The ciphertext travels as form field "data" in a URL-encoded body. FormBody
        // percent-encodes characters such as "+" and "/" so they survive transport.
        RequestBody body = new FormBody.Builder().add("data", cipher).build();
        // Only the plaintext length is logged, so payload contents such as tokens are not written
        // to the log.
        AppState.writeLog("Network", "Post Data length:"+json.length());

        // Every encrypted call carries AppState.deviceId in the device_id header.
        Request request = new Request.Builder().url(url).post(body).header("device_id", AppState.deviceId).build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            AppState.writeLog("Network", "postEncryptRequestWithURL:" + result);
            // The HTTP status is not checked. A body that is not JSON throws JSONException and
            // yields null, which callers must handle.
            return new JSONObject(result);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 代理同步String请求，其中，请求是POST形式，内容经过DES加密传输
     * @param url
     * @param appdata
     */
    public static JSONObject postStringEncrypted(String url, String appdata) {
        String key= "YOUR_KEY";
        OkHttpClient client = new OkHttpClient();

        // Same pipeline as postJsonEncrypted, except the caller's string is encrypted as is,
        // without Gson.
        byte[] cipherBytes = DesCipher.encryptDes(appdata.getBytes(), key);
        String cipher = Base64.encodeToString(cipherBytes, Base64.NO_WRAP);

        RequestBody body = new FormBody.Builder().add("data", cipher).build();
        Request request = new Request.Builder().url(url).post(body).header("device_id", AppState.deviceId).build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            AppState.writeLog("Network", "postEncryptRequestWithURL:" + result);
            // Returns the parsed reply, or null on network or parse failure, exactly as
            // postJsonEncrypted does.
            return new JSONObject(result);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 代理同步表单请求
     * @param url
     * @param form
     */
    public static JSONObject postForm(String url, Map<String,String> form) {
        // No encryption here: each map entry becomes a plain form field. HashMap iteration order
        // is not fixed, so field order in the body may vary.
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : form.keySet()) {
            builder.add(key, form.get(key));
        }
        RequestBody body = builder.build();
        // Only key names are logged, so large or sensitive values such as the base64 avatar do not
        // reach the log.
        AppState.writeLog("Network", "Post Data keys:" + form.keySet());

        Request request = new Request.Builder().url(url).post(body).header("device_id", AppState.deviceId).build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            AppState.writeLog("Network", "postEncryptRequestWithURL:" + result);
            // The reply is parsed without a status check; null means a network or parse failure.
            return new JSONObject(result);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 用户登录
     * @return 服务器返回的data字段
     */
    public static String loginUser(int user_type, String user_id, String nick_name, String avatar, String user_link, String user_data) {
        // Builds the login payload from the caller's identity fields plus AppState.deviceId, sent
        // under the key "device". The result is the server's data string.
        JsonObject json = new JsonObject();
        try {
            String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_user_login.php";

            json.addProperty("user_type", user_type);
            json.addProperty("user_id", user_id);
            json.addProperty("nick_name", nick_name);
            json.addProperty("avatar", avatar);
            json.addProperty("user_link", user_link);
            json.addProperty("user_data", user_data);
            json.addProperty("device", AppState.deviceId);

            JSONObject object = postJsonEncrypted(url, json);

            // A refused login surfaces as StreetViewException. Network or parse failures,
            // including a null reply, return null.
            if(object.getBoolean("success")){
                return object.getString("data");
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            if(e instanceof StreetViewException) throw (StreetViewException)e;
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 一键登陆
     * @param token_android
     * @param opToken
     * @param operator
     * @param resultCode_ts
     */
    public static String oneKeyLogin(String token_android, String opToken, String operator, String resultCode_ts) {
        String url = AppConfig.getInstance().getApiUrl()+"/api/mobile_onekey_login.php";
        AppState.writeLog("Network", "URL===>"+url);
        JsonObject json = new JsonObject();
        // Field names differ from parameter names: token_android is sent as "token" and
        // resultCode_ts as "md5".
        json.addProperty("token", token_android);
        json.addProperty("opToken", opToken);
        json.addProperty("operator", operator);
        json.addProperty("md5", resultCode_ts);
        // This endpoint receives the device id under "deviceId", whereas loginUser uses "device".
        json.addProperty("deviceId", AppState.deviceId);
        try {
            JSONObject object = postJsonEncrypted(url, json);

            if(object.getBoolean("success")){
                return object.getString("data");
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            if(e instanceof StreetViewException) throw (StreetViewException)e;
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存浏览历史
     * @param panoInfo
     */
    public static void sendHistory(PanoInfo panoInfo){
        // Does nothing without a signed-in user. panoInfo is read before the try, so it must not
        // be null.
        User user = AppState.currentUser;
        if(user==null) return;
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_save_history.php";
        AppState.writeLog("Network","URL===>"+url);
        JsonObject json = new JsonObject();
        json.addProperty("token", user.getToken());
        json.addProperty("panoId", panoInfo.getPanoId());
        json.addProperty("lat", panoInfo.getLat());
        json.addProperty("lng", panoInfo.getLng());
        json.addProperty("address", panoInfo.getAddress());

        try {
            // The reply is only logged. Failures are printed and never reported to the caller.
            JSONObject object = postJsonEncrypted(url, json);
            AppState.writeLog("Network", "sendHistory Response:"+object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新头像
     * @param avatarImage
     */
    public static boolean updateAvatar(Bitmap avatarImage){
        // Expects a signed-in user, since currentUser's token is read without a check.
        String url = AppConfig.getInstance().getApiUrl()+"/api/streetview_update_avatar.php";
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        // Compresses to JPEG at quality 100 into an in-memory stream, so the whole encoded image
        // is held as one byte array.
        avatarImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] bytes = os.toByteArray();
        // The basic java.util.Base64 encoder produces a single line without breaks, the same form
        // as the NO_WRAP output used elsewhere.
        String base64Image = java.util.Base64.getEncoder().encodeToString(bytes);
        Map<String,String> form = new HashMap<>();
        form.put("token", AppState.currentUser.getToken());
        // The image is sent as a plain form field through postForm, not through the encrypted
        // path.
        form.put("avatar", base64Image);

        try {
            JSONObject object = postForm(url, form);
            if(object.getBoolean("success")){
                return true;
            }else{
                throw new StreetViewException(object.getInt("err_code"), object.getString("err_msg"));
            }
        } catch (Exception e) {
            // A refusal reaches the caller as StreetViewException. A null reply from postForm
            // throws inside the try and gives false.
            if(e instanceof StreetViewException) throw (StreetViewException)e;
            e.printStackTrace();
        }
        return false;
    }
}
