/*
 * Runs the passenger's home screen: a Baidu map with the user's position and nearby taxis, a
 * drawer listing those taxis, and, once a ride is booked, the assigned driver's details, route and
 * live position. Location fixes from the LocationClient fill lat, lon and myLocation. The
 * AsyncTasks use these to fetch taxi lists from Api, and MKSearch uses them for reverse geocoding
 * and routing. The isPosition flag switches between browse mode and ride mode, gating route
 * drawing, marker taps, the refresh button and the polling thread. TakingCarActivity and
 * EvaluateDirverActivity return through onActivityResult to enter and leave ride mode, and
 * background work reaches the UI through onPostExecute, runOnUiThread or the handler.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mobstat.StatService;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.adapter.NearbyDirverAdapter;
import com.fm1039.taxi.passenger.bean.TakingDirverInfo;
import com.fm1039.taxi.passenger.bean.Taxi;
import com.fm1039.taxi.passenger.ui.MultiDirectionSlidingDrawer;
import com.fm1039.taxi.passenger.ui.MultiDirectionSlidingDrawer.OnDrawerCloseListener;
import com.fm1039.taxi.passenger.ui.MultiDirectionSlidingDrawer.OnDrawerOpenListener;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.MapManagerApplication;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;
import com.fm1039.taxi.passenger.utils.NoticeUtils;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements OnClickListener, OnDrawerOpenListener, OnDrawerCloseListener {

    /**
     * Message code for a driver-distance update; the polling thread sends it with the distance in
     * metres in arg1.
     */
    public static final int UPDATE_DISTANCE=3;
    /**
     * True until the first location fix, which centres the map and loads the nearby taxis once.
     */
    private boolean isFirstRefresh = true;

    /** 百度地图 */
    private MapView mapView;
    private MapController mMapController;
    private LocationData locData;
    private MyLocationOverlay mLocationOverlay;
    private LocationClient mLocationClient;
    private LocationClientOption option;

    /**
     * One search object serves this screen and the address screens that call getSuggestKey; its
     * listener handles suggestions, driving routes and reverse geocoding.
     */
    private MKSearch mkSearch;

    private MapManagerApplication app;
    private RouteOverlay routeOverlay;
    /**
     * Overlay holding the taxi markers; in ride mode it holds only the assigned driver, at index
     * 0, which the position updates move in place.
     */
    private TrafficOverlayItem trafficItems;
    private OverlayItem overlayItem;

    /**
     * Latest location fix in microdegrees; null until the first fix arrives.
     */
    private GeoPoint myLocation;
    private GeoPoint trafficGp;

    private MultiDirectionSlidingDrawer slidingDrawr;
    private Button show_road;
    private ListView lv;
    private ImageView iv_new_notice;

    private RelativeLayout rl_home_bottom;
    private RelativeLayout rl_home_taking_car_dirver_info;
    private ProgressBar pb;

    private TextView tv_home_dirver_distance;
    private TextView tv_home_dirver_minute;
    private TextView tv_home_dirver_name;
    private TextView tv_home_dirver_company;
    private TextView tv_home_dirver_number;
    private TextView tv_dirver_order_number;
    private TextView tv_dirver_good_number;

    private SharedPreferences sp;

    private Intent bookingIntent;
    private Intent takingCarintent;
    private Intent loginIntent;
    /**
     * What codes handled by handler below; UPDATE_DISTANCE above is the fourth.
     */
    protected static final int REMOVE_POPVIEW = 0;
    protected static final int CANCLE_PB = 1;
    protected static final int NETWORK_ERROR = 2;
    /**
     * Latest fix as decimal-degree strings; both are null before the first fix, which makes the
     * taxi list tasks skip their request.
     */
    public String lat;
    public String lon;
    /**
     * Stored credentials, reloaded in onStart; if either is null, the booking, taking and more
     * buttons open the login screen instead.
     */
    public String username;
    public String password;
    /**
     * Static, so it outlives this instance; each successful taxi list download replaces it with a
     * new list.
     */
    private static List<Taxi> list;
    /**
     * Popup over a tapped taxi marker; null when none is shown, which the touch listener and
     * removeView restore after each removal.
     */
    private View popView;
    /**
     * Popup over the assigned driver in ride mode, removed by ShowNormalUi.
     */
    private View positionView;
    /**
     * Runs on the main thread, so the polling thread posts distance updates here instead of
     * touching the text views itself.
     */
    private Handler handler = new Handler() {
        private BigDecimal kilometres;

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REMOVE_POPVIEW:
                    // Removes the taxi popup and clears the reference, so later taps know that
                    // none is shown.
                    mapView.removeView(popView);
                    popView = null;
                    break;
                case CANCLE_PB:
                    pb.setVisibility(View.GONE);
                    break;
                case NETWORK_ERROR:
                    // The traffic button sends this when there is no network.
                    Toast.makeText(getApplicationContext(), "请检查网络状态", Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_DISTANCE:
                    //获取司机的距离，并更新距离显示
                     int distance = msg.arg1;
                    String distance_string = String.valueOf(distance);
                    // Four or more digits means at least 1000 m, shown in kilometres to two
                    // places: 2345 becomes 2.345 and rounds half up to 2.35.
                    if (distance_string.length() >= 4) {
                        kilometres = new BigDecimal(Float.valueOf(distance_string) / 1000);
                        double rounded = kilometres.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        tv_home_dirver_distance.setText("大约距离" + rounded + "公里");
                    } else {
                        tv_home_dirver_distance.setText("大约距离" + distance_string + "米");
                    }
                    //显示司机预计到达时间
                    if (distance >= 2000) {
                        if (distance >= 2000 && distance <= 5000) {
                            tv_home_dirver_minute.setText("预计到达10分钟");
                        } else if (distance >= 5000 && distance <= 10000) {
                            tv_home_dirver_minute.setText("预计到达20分钟");
                        } else {
                            tv_home_dirver_minute.setText("预计30分钟以上");
                        }
                    } else {
                        tv_home_dirver_minute.setText("预计到达5分钟");
                    }
                    break;
            }
        };
    };

    /**
     * Tracks the drawer so the refresh button refills the list instead of the map markers.
     */
    private boolean drawerOpen = false;

    private MyLocationListenner mylistener = new MyLocationListenner();

    /**
     * Ride mode flag, set after a driver is assigned and cleared by ShowNormalUi and onDestroy;
     * the route callback, marker taps, the refresh button and the polling thread all read it.
     */
    private boolean isPosition = false;
    /**
     * Driver of the current ride, set in showTakingOkUi; the ride buttons and TaskTaxiPosition
     * read it.
     */
    private TakingDirverInfo dirverInfo;

    /**
     * Last created home screen, handed out by getInstance.
     */
    private static HomeActivity instance;

    /**
     * True until the drawer's first opening, which triggers the only automatic list download.
     */
    private boolean isFirst = true;

    /**
     * Street address of the latest fix from reverse geocoding, passed on to the booking screen;
     * null until the first result.
     */
    private String nowPositionAdd;
    /**
     * Screen that last asked for suggestions; the suggestion callback routes results back by its
     * class.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map manager lives on the application, so it is created and initialised once and then
        // shared; it must be ready before setContentView inflates the MapView.
        app = (MapManagerApplication)this.getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(this.getApplication());
            app.mBMapMan.init(app.mStrKey, new MapManagerApplication.MyGeneralListener());
        }
        setContentView(R.layout.main);
        ActivityManager.getInstance().addActivity(this);
        instance = this;
        initFindViewById();
        initMapView();
        // Callers can pass NoLogin to skip the silent login with stored credentials.
        boolean nologin=getIntent().getBooleanExtra("NoLogin", false);
        if(!nologin){
            autoLogin();
        }

    }

    public static HomeActivity getInstance() {
        return instance;
    };

    protected void onDestroy() {
        // Also drops this screen from ActivityManager, releases the map view and stops the
        // location client.
        super.onDestroy();
        ActivityManager.getInstance().finishActivity(this);
        mapView.destroy();
        mLocationClient.stop();
        // Ends the driver position polling thread of a ride still shown.
        isPosition = false;
    };

    private void autoLogin() {
        // Reads the same config preferences that onStart reads; nothing is sent unless both
        // username and password are stored.
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        String username = sp.getString("username", null);
        String password = sp.getString("password", null);
        if (username != null && password != null) {
            // The third argument is a boolean flag sent as a string, because the task takes only
            // Strings; doInBackground parses it back.
            new TaskAutoLogin(this).execute(username, password, Boolean.toString(false));
        }
    }

    private void initFindViewById() {
        Button go_to_base = (Button) findViewById(R.id.bt_home_go_to_base);
        show_road = (Button) findViewById(R.id.bt_home_show_road);
        Button home_flush = (Button) findViewById(R.id.bt_home_flush);
        Button booking_car = (Button) findViewById(R.id.bt_home_booking_car);
        Button take_car = (Button) findViewById(R.id.bt_home_take_car);
        Button home_more = (Button) findViewById(R.id.bt_home_more);

        go_to_base.setOnClickListener(this);
        show_road.setOnClickListener(this);
        home_flush.setOnClickListener(this);
        booking_car.setOnClickListener(this);
        take_car.setOnClickListener(this);
        home_more.setOnClickListener(this);

        pb = (ProgressBar) findViewById(R.id.home_pb);

        slidingDrawr = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);

        slidingDrawr.setOnDrawerOpenListener(this);
        slidingDrawr.setOnDrawerCloseListener(this);

        // Gives the drawer handle the full width and its natural height.
        slidingDrawr.getHandle().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        slidingDrawr.getHandle().setBackgroundResource(R.drawable.drop_down_list_top_bg);

        lv = (ListView) findViewById(R.id.lv_neaarby_dirver_list);
        iv_new_notice = (ImageView) findViewById(R.id.iv_new_notice);

        rl_home_bottom = (RelativeLayout) findViewById(R.id.rl_home_button);
        rl_home_taking_car_dirver_info = (RelativeLayout) findViewById(R.id.rl_home_taking_car_dirver_info);

        tv_home_dirver_distance = (TextView) findViewById(R.id.tv_home_dirver_distance);
        tv_home_dirver_minute = (TextView) findViewById(R.id.tv_home_dirver_minute);
        tv_home_dirver_name = (TextView) findViewById(R.id.tv_home_dirver_name);
        tv_home_dirver_company = (TextView) findViewById(R.id.tv_home_dirver_company);
        tv_home_dirver_number = (TextView) findViewById(R.id.tv_home_dirver_number);
        tv_dirver_order_number = (TextView) findViewById(R.id.tv_dirver_order_number);
        tv_dirver_good_number = (TextView) findViewById(R.id.tv_dirver_good_number);

        Button bt_home_dirver_nocame = (Button) findViewById(R.id.bt_home_dirver_nocame);
        Button bt_home_dirver_call = (Button) findViewById(R.id.bt_home_dirver_call);
        Button bt_home_dirver_oncar = (Button) findViewById(R.id.bt_home_dirver_oncar);

        bt_home_dirver_nocame.setOnClickListener(this);
        bt_home_dirver_call.setOnClickListener(this);
        bt_home_dirver_oncar.setOnClickListener(this);

    }

    private void initMapView() {

        // Fixes arrive on mylistener; locData is the shared object that the location overlay draws
        // from.
        mLocationClient = new LocationClient(this);// 定位SDK的核心类

        locData = new LocationData();
        mLocationClient.registerLocationListener(mylistener);// 注册定位监听接口

        option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a fix every 5000 ms, so onReceiveLocation also reverse geocodes at that rate.
        option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
        mLocationClient.setLocOption(option);
        mLocationClient.start(); // 开始定位sdk

        mapView = (MapView)findViewById(R.id.home_bmapView);
        mMapController = mapView.getController();
        mMapController.setCompassMargin(50, 100);
        mapView.setLongClickable(true);
        mapView.getController().setZoom(15.0f);// 设置地图zoom级别
        mapView.getController().enableClick(true); // 设置是否触发点击事件
        mapView.getController().setRotation(30);
        mapView.setBuiltInZoomControls(false); // 不显示缩放控件

        MKMapViewListener mMapListener = new MKMapViewListener() {
            @Override
            public void onMapMoveFinish() {

            }

            @Override
            public void onClickMapPoi(MapPoi mapPoiInfo) {
                // Tapping a named map point shows its name and centres the map on it.
                if (mapPoiInfo != null){
                    String title = mapPoiInfo.strText;
                    Toast.makeText(HomeActivity.this, title, Toast.LENGTH_SHORT).show();
                    mMapController.setCenter(mapPoiInfo.geoPt);
                }
            }

            @Override
            public void onGetCurrentMap(Bitmap b) {

            }
            /**
             * 地图完成带动画的操作（如: animationTo()）后，此回调被触发
             */
            @Override
            public void onMapAnimationFinish() {

            }
        };

        mapView.regMapViewListener(app.mBMapMan, mMapListener);

        // The location overlay draws locData; whenever the overlays are rebuilt, it is added back
        // last.
        mLocationOverlay = new MyLocationOverlay(mapView);
        mLocationOverlay.setData(locData);
        mapView.getOverlays().add(mLocationOverlay);
        mLocationOverlay.enableCompass();

        // Any touch on the map closes an open taxi popup. Returning false leaves the event to the
        // map, so panning and zooming still work.
        mapView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (popView != null) {
                    mapView.removeView(popView);
                    popView = null;
                }
                return false;
            }
        });

        mkSearch = new MKSearch();
        mkSearch.init(app.mBMapMan, new MKSearchListener() {

            private List<String> keywords;

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
                // Each suggestion becomes "city key". Nothing happens when the count is zero, and
                // a null result tells the asking screen to clear its list.
                if (res != null) {
                    int keynumber = res.getSuggestionNum();
                    if (keynumber > 0) {
                        keywords = new ArrayList<String>();
                        for (int i=0; i<keynumber; i++) {
                            String mkstring = res.getSuggestion(i).city + " " + res.getSuggestion(i).key;
                            keywords.add(mkstring);
                        }
                        // activity is the screen set by getSuggestKey; only FromAddressActiviy and
                        // ToAddressActivity are served, each through its own getInstance.
                        if (activity.getClass().equals(FromAddressActiviy.class)) {
                            FromAddressActiviy.getInstance().setSuggestKey(keywords);
                        }
                        if (activity.getClass().equals(ToAddressActivity.class)) {
                            ToAddressActivity.getInstance().setSuggestKey(keywords);
                        }
                    }
                } else {
                    if (activity.getClass().equals(FromAddressActiviy.class)) {
                        FromAddressActiviy.getInstance().setSuggestNull();
                    }
                    if (activity.getClass().equals(ToAddressActivity.class)) {
                        ToAddressActivity.getInstance().setSuggestNull();
                    }
                }
            }

            // poi列表相关
            @Override
            public void onGetPoiResult(MKPoiResult poiResult, int type, int iError) {
            }

            @Override
            public void onGetPoiDetailSearchResult(int arg0, int arg1) {

            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
                // A nonzero error or a missing result ends with a toast and leaves any existing
                // route in place.
                if (error != 0 || res == null) {
                    Toast.makeText(HomeActivity.this, "抱歉，路线图搜索失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Results that arrive outside ride mode are dropped, so a search returning after
                // ShowNormalUi draws nothing.
                if (isPosition) {
                    //移除旧的路线图
                    if (routeOverlay != null) {
                        routeOverlay.removeAll();
                        mapView.getOverlays().remove(routeOverlay);
                        mapView.refresh();
                    }
                    //创建路线图图层
                    routeOverlay = new RouteOverlay(HomeActivity.this, mapView);
                    // Only the first route of the first plan is drawn.
                    routeOverlay.setData(res.getPlan(0).getRoute(0));
                    mapView.getOverlays().add(routeOverlay);
                    mapView.refresh();
                    //使用zoomToSpan()到合适的比例，并移动到该路线构成的地图中心；
                    mapView.getController().zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());
                    //zoomToSpan()执行后，地图刷新，但在center不改变的情况下，不会有刷新地图的操作，可执行animationTo(Geopoint)进行强制刷新
                    mapView.getController().animateTo(res.getStart().pt);
                }
            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
            }

            @Override
            public void onGetAddrResult(MKAddrInfo result, int error) {
                // Builds the address from the parts present: no street number gives city plus
                // street, no street gives city only, otherwise all three. A null result keeps the
                // previous address.
                if (result != null) {
                    String city = result.addressComponents.city;
                    String street = result.addressComponents.street;
                    String streetNumber = result.addressComponents.streetNumber;
                    if (streetNumber == null) {
                        nowPositionAdd = city + street;
                    } else if (street == null) {
                        nowPositionAdd = city;
                    } else {
                        nowPositionAdd = city + street + streetNumber;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_home_go_to_base:
                // Does nothing until the first fix sets myLocation.
                if (myLocation != null) {
                    mMapController.animateTo(myLocation);
                }
                break;
            case R.id.bt_home_show_road:
                if (!NetWorkUtils.isNetworkAvailable(this)) {
                    handler.sendEmptyMessage(NETWORK_ERROR);
                    break;
                }
                // Toggles the live traffic layer and swaps the button image to match its new
                // state.
                mapView.setTraffic(mapView.isTraffic() ? false : true);

                show_road.setBackgroundResource(mapView.isTraffic() ? R.drawable.bt_hide_road_selector
                    : R.drawable.bt_show_road_selector);

                break;
            case R.id.bt_home_flush:

                // Refresh picks one job: in ride mode it re-reads the driver's position, with the
                // drawer open it reloads the list, otherwise it reloads the map markers.
                if (isPosition) {
                    new TaskTaxiPosition().execute();
                } else if (drawerOpen) {
                    new TaskDownloadTaxiList(this).execute(lon, lat);
                } else {
                    new TaskFlushTaxiList().execute(lon, lat);
                }
                break;
            case R.id.bt_home_booking_car:
                // Booking needs stored credentials; the current coordinates and the geocoded
                // address go along as extras.
                if (username == null || password == null) {
                    loginIntent = new Intent(getApplicationContext(), LoginBeforeActivity.class);
                    startActivity(loginIntent);
                    overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
                } else {
                    bookingIntent = new Intent(getApplicationContext(), BookingCarActivity.class);
                    bookingIntent.putExtra("lat", lat);
                    bookingIntent.putExtra("lon", lon);
                    bookingIntent.putExtra("nowPositionAdd", nowPositionAdd);
                    startActivity(bookingIntent);
                    overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
                }
                break;
            case R.id.bt_home_take_car:
                if (username == null || password == null) {
                    loginIntent = new Intent(getApplicationContext(), LoginBeforeActivity.class);
                    startActivity(loginIntent);
                    overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
                } else {
                    // Started for a result; a successful order comes back to onActivityResult as
                    // DIRVER_ORDER.
                    takingCarintent = new Intent(getApplicationContext(), TakingCarActivity.class);
                    startActivityForResult(takingCarintent, 1);
                    overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
                }
                break;
            case R.id.bt_home_more:
                if (username == null || password == null) {
                    loginIntent = new Intent(getApplicationContext(), LoginBeforeActivity.class);
                    startActivity(loginIntent);
                    overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
                } else {
                    Intent moreIntent = new Intent(getApplicationContext(), MoreActivity.class);
                    startActivity(moreIntent);
                    overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
                }
                break;
            case R.id.bt_home_dirver_oncar:
                // A subid of 0 is treated as no order. Otherwise the server is told that the
                // passenger boarded, and the evaluate screen follows.
                if (dirverInfo.getSubid() != 0) {
                    new TaskTakeOnCar(this).execute(dirverInfo.getSubid());
                } else {
                    Toast.makeText(getApplicationContext(), "订单号为空", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_home_dirver_nocame:
                // The no-show button goes straight to the evaluate screen.
                enterEvaluteActivity();
                break;
            case R.id.bt_home_dirver_call:
                // The server sends the text "null" for a missing phone, so that string is checked
                // rather than a null reference.
                if (dirverInfo.getPhone().equals("null")) {
                    Toast.makeText(getApplicationContext(), "司机电话不存在", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", dirverInfo.getPhone()))));
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 统计代码
        StatService.onResume(this);
        // 地图
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        // Credentials are re-read each time the screen starts, so a login finished on another
        // screen takes effect on return.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        username = sp.getString("username", null);
        password = sp.getString("password", null);
        new TaskNotice().execute();
        // The badge reflects the notices stored so far; TaskNotice finishes later and only stores
        // new entries.
        iv_new_notice.setVisibility(NoticeUtils.hasNew(this) ? View.VISIBLE : View.INVISIBLE);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 统计代码
        StatService.onPause(this);
        // 地图
        mapView.onPause();

    }

    /**
     *获取周边司机位置并展示在地图上
     *
     * @param list
     */
    public void showMapTraffic(List<Taxi> list) {
        // 获取司机的经纬度，并显示在地图上
        trafficItems = new TrafficOverlayItem(list);
        // Marker i is built from list entry i, so a tapped index also picks the taxi in
        // TrafficOverlayItem.showView. Degrees become microdegrees: 39.915 gives 39915000.
        int nearySize = list.size();
        for (int i = 0; i < nearySize; i++) {
            Taxi taxi = list.get(i);
            trafficGp = new GeoPoint((int) (Double.parseDouble(taxi.getLat()) * 1E6), (int) (Double.parseDouble(taxi.getLng()) * 1E6));
            overlayItem = new OverlayItem(trafficGp, taxi.getId(), "");
            trafficItems.addItem(overlayItem);
        }
        if (mapView != null && mapView.getOverlays() != null) {
            // Clearing all overlays also drops any route. The taxis go in first and the location
            // overlay last, so the location draws on top.
            mapView.getOverlays().clear();
            mapView.getOverlays().add(trafficItems);
            mapView.getOverlays().add(mLocationOverlay);
            mapView.refresh();
        }

    }

    /**
     * 展示司机位置
     *
     * @param index
     */
    public void showTaxiPosition(int index) {
        // Uses the taxi popup layout with both buttons hidden, so only the plate shows; it is
        // anchored at the given marker index, which is 0 in ride mode.
        positionView = View.inflate(this, R.layout.layout_pop_taxi, null);
        TextView textCarid = (TextView) positionView.findViewById(R.id.text_taxi_carid);
        textCarid.setText("车牌号:" + dirverInfo.getCarid());
        Button buttonOrder = (Button) positionView.findViewById(R.id.button_taxi_order);
        Button buttonCall = (Button) positionView.findViewById(R.id.button_taxi_call);
        buttonOrder.setVisibility(View.GONE);
        buttonCall.setVisibility(View.GONE);
        mapView.addView(positionView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, trafficItems
            .getItem(index).getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
    }

    /**
     * 对话框显示
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:     //监听返回按钮点击事件
                // Back shows a confirm dialog instead of leaving; returning true below consumes
                // the key.
                final Dialog dialog = new Dialog(this, R.style.dialog);
                View view = View.inflate(getApplicationContext(), R.layout.finsh_dialog, null);
                Button bt_finsh_ok = (Button) view.findViewById(R.id.bt_finsh_ok);
                bt_finsh_ok.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Confirming finishes every tracked activity, then kills the process and
                        // exits the VM.
                        ActivityManager.getInstance().finishAllActivity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });

                Button bt_finsh_cancle = (Button) view.findViewById(R.id.bt_finsh_cancle);
                bt_finsh_cancle.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * activity交互
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code: TakingCarActivity's DIRVER_ORDER
        // enters ride mode and 2 leaves it.
        switch (resultCode) {
            case TakingCarActivity.DIRVER_ORDER: //打车成功
                if (data != null) {
                    TakingDirverInfo dirverinfo = (TakingDirverInfo) data.getExtras().getSerializable("dirverInfo");
                    if (dirverinfo != null) {
                        showTakingOkUi(dirverinfo);
                        // Set only after showTakingOkUi returns; the route callback and the
                        // polling loop check it once their requests come back.
                        isPosition = true;
                    }
                }
                break;
            case 2: //评价完成后返回首页
                ShowNormalUi();
                break;
        }
    }

    /**
     * 显示正常UI
     */
    private void ShowNormalUi() {
        // Undoes showTakingOkUi: restores the buttons and drawer, removes the driver popup and the
        // route, and reloads nearby taxis. It then leaves ride mode, so the polling thread stops
        // on its next pass.
        rl_home_bottom.setVisibility(View.VISIBLE);
        rl_home_taking_car_dirver_info.setVisibility(View.GONE);
        slidingDrawr.setVisibility(View.VISIBLE);
        if (positionView != null) {
            mapView.removeView(positionView);
            positionView = null;
        }
        if (routeOverlay != null) {
            mapView.getOverlays().remove(routeOverlay);
            routeOverlay = null;
        }
        mapView.refresh();
        new TaskFlushTaxiList().execute(lon, lat);
        isPosition = false;
    }

    /**
     * 显示打车成功UI
     */
    private void showTakingOkUi(TakingDirverInfo dirverinfo) {
        dirverInfo = dirverinfo;
        rl_home_bottom.setVisibility(View.GONE);
        rl_home_taking_car_dirver_info.setVisibility(View.VISIBLE);
        slidingDrawr.setVisibility(View.GONE);
        // Each field that the server sends as the text "null" is shown empty or with a default.
        if (dirverInfo.getUsername().equals("null")) {
            tv_home_dirver_name.setText("");
        } else {
            tv_home_dirver_name.setText(dirverInfo.getUsername());
        }
        if (dirverInfo.getCompany().equals("null")) {
            tv_home_dirver_company.setText("");
        } else {
            tv_home_dirver_company.setText(dirverInfo.getCompany());
        }
        if (dirverInfo.getCarid().equals("null")) {
            tv_home_dirver_number.setText("");
        } else {
            tv_home_dirver_number.setText(dirverInfo.getCarid());
        }
        if (dirverInfo.getSubscribeNum().equals("null")) {
            tv_dirver_order_number.setText("0单");
        } else {
            tv_dirver_order_number.setText(dirverInfo.getSubscribeNum() + "单");
        }
        if (!dirverInfo.getComplain().equals("null")) {
            tv_dirver_good_number.setText(dirverInfo.getComplain() + "次");
        } else {
            tv_dirver_good_number.setText("无");
        }
        if (dirverInfo.getDistance().equals("null")) {
            tv_home_dirver_distance.setText("大约距离100米");
        } else if (dirverInfo.getDistance().length() >= 4) {
            float kilometres = Float.valueOf(dirverInfo.getDistance()) / 1000;
            double rounded = new BigDecimal(kilometres).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            tv_home_dirver_distance.setText("大约距离" + rounded + "公里");
        } else {
            tv_home_dirver_distance.setText("大约距离" + dirverInfo.getDistance() + "米");
        }
        // 距离未知时按上面显示的100米计算
        int distance = dirverInfo.getDistance().equals("null") ? 100 : Integer.valueOf(dirverInfo.getDistance());
        // Same bands as the UPDATE_DISTANCE case; the unknown-distance value of 100 falls under
        // 2000 and reads 5 minutes.
        if (distance >= 2000) {
            if (distance >= 2000 && distance <= 5000) {
                tv_home_dirver_minute.setText("预计10分钟到达");
            } else if (distance >= 5000 && distance <= 10000) {
                tv_home_dirver_minute.setText("预计20分钟到达");
            } else {
                tv_home_dirver_minute.setText("预计30分钟到达");
            }
        } else {
            tv_home_dirver_minute.setText("预计5分钟到达");
        }
        //获取司机位置为终点，并显示在百度地图上
        showLine(dirverInfo.getLat(), dirverInfo.getLng());
        //显示司机位置
        showTakingCarOK(dirverinfo);
        //获取司机实时位置、显示预计时间及距离
        getTaxiLocation(dirverinfo);
    }

    /**
     * 获取司机位置的子线程
     *
     * @param dirverinfo
     */
    private void getTaxiLocation(TakingDirverInfo dirverinfo) {
        // Each call starts a fresh thread, which ends only when it finds isPosition false on one
        // of its passes.
        getTaxiPosition taxi = new getTaxiPosition(dirverinfo.getImei());
        Thread thread = new Thread(taxi);
        thread.start();
    }

    /**
     * 把司机位置在图上显示出
     *
     * @param dirverinfo
     */
    private void showTakingCarOK(TakingDirverInfo dirverinfo) {
        // 获取司机的经纬度，并显示在地图上
        GeoPoint point = new GeoPoint((int) (dirverinfo.getLat() * 1e6), (int) (dirverinfo.getLng() * 1e6));
        // The item's title is the driver's phone.
        OverlayItem overlayItem = new OverlayItem(point, dirverinfo.getPhone(), "");
        if (trafficItems != null) {
            trafficItems.removeAll();
            trafficItems.addItem(overlayItem);
            mapView.refresh();
        } else {
            list = new ArrayList<Taxi>();
            trafficItems = new TrafficOverlayItem(list);
            trafficItems.addItem(overlayItem);
            if (mapView != null && mapView.getOverlays() != null) {
                mapView.getOverlays().clear();
                mapView.getOverlays().add(trafficItems);
                mapView.getOverlays().add(mLocationOverlay);
                mapView.refresh();
            }
        }
        showTaxiPosition(0);
    }

    /**
     * 在地图上实时动态显示司机与客户路线
     *
     * @param lat
     * @param lng
     */
    private void showLine(double lat, double lng) {
        MKPlanNode startNode = new MKPlanNode();
        MKPlanNode endNode = new MKPlanNode();
        // myLocation must hold a fix. The route runs from the driver's point to the user, because
        // drivingSearch takes the start node second and the end node fourth; the result arrives in
        // onGetDrivingRouteResult.
        startNode.pt = myLocation;
        GeoPoint gp = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
        endNode.pt = gp;
        mkSearch.setDrivingPolicy(0);
        mkSearch.drivingSearch(null, endNode, null, startNode);
    }

    /**
     * 进入评价司机界面
     */
    private void enterEvaluteActivity() {
        Intent intent;
        // Request code 2; the evaluate screen gets the driver's IMEI, the order id and the gohome
        // flag.
        intent = new Intent(this, EvaluateDirverActivity.class);
        intent.putExtra("taxi_uid", dirverInfo.getImei());
        intent.putExtra("subid", dirverInfo.getSubid());
        intent.putExtra("gohome", true);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
    }

    /**
     * 获取联想关键字
     *
     * @param keyword
     */
    public void getSuggestKey(Activity activity, String keyword) {
        // Remembers the caller so onGetSuggestionResult can hand the results back; the search city
        // is fixed here.
        this.activity = activity;
        mkSearch.suggestionSearch(keyword, "北京");

    }

    /**
     * 开启打车界面
     */
    public void startTakingCar(String imei) {
        // Used by the taxi popup's order button to start an order with that driver.
        takingCarintent = new Intent(getApplicationContext(), TakingCarActivity.class);
        takingCarintent.putExtra("Imei", imei);
        startActivityForResult(takingCarintent, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mapView.onRestoreInstanceState(savedInstanceState);
    }

    /* 打开抽屉手柄 */
    @Override
    public void onDrawerOpened() {
        // The refresh button picks its task by whether the drawer is open.
        drawerOpen = true;
        slidingDrawr.getHandle().setBackgroundResource(R.drawable.img_home_list_bootem);
        // Only the first opening downloads the list; later openings show the current list until
        // the refresh button is used.
        if (isFirst) {
            isFirst = false;
            new TaskDownloadTaxiList(this).execute(lon, lat);
        }
    }

    /* 关闭抽屉手柄 */
    @Override
    public void onDrawerClosed() {
        drawerOpen = false;
        slidingDrawr.getHandle().setBackgroundResource(R.drawable.drop_down_list_top_bg);
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                // locData is the object handed to the location overlay, and every fix overwrites
                // its fields.
                locData.latitude = location.getLatitude();
                locData.longitude = location.getLongitude();
                locData.accuracy = location.getRadius();
                locData.direction = location.getDerect();
                // The string forms feed the Api calls and the extras, and myLocation holds the
                // same fix in microdegrees.
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
                myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
                // 更新当前位置的地址
                mkSearch.reverseGeocode(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
                // Only the first fix centres the map and loads nearby taxis; later fixes leave the
                // view where the user put it.
                if (isFirstRefresh) {
                    mapView.getController().animateTo(myLocation);
                    mLocationOverlay.setData(locData);
                    isFirstRefresh = false;
                    new TaskFlushTaxiList().execute(lon, lat);
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Loads the nearby taxis into the drawer list; the params are lon, then lat.
     */
    final class TaskDownloadTaxiList extends AsyncTask<String, Void, String> {

        private Context context;
        private Taxi taxi;

        public TaskDownloadTaxiList(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            String lon = params[0];
            String lat = params[1];
            // The string "false" stands for a missing fix, and onPostExecute skips it.
            return lon != null && lat != null ? Api.getTaxiList(lon, lat, "100000") : "false";
        }

        @Override
        protected void onPreExecute() {

            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            pb.setVisibility(View.GONE);
            // Replaces the shared list even when the array turns out empty, but the adapter is set
            // only when there are items. A JSON error is only logged.
            if (!result.equals("false")) {
                list = new ArrayList<Taxi>();
                if (result.length() != 0) {
                    try {
                        JSONArray array = new JSONArray(result);
                        if (array.length() > 0) {
                            list.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                String item_id;
                                // A JSON null id becomes a null reference; any other missing key
                                // throws JSONException and abandons the whole list.
                                if (item.isNull("id")) {
                                    item_id = null;
                                } else {
                                    item_id = item.getString("id");
                                }
                                String item_lng = item.getString("lng");
                                String item_lat = item.getString("lat");
                                String item_speed = item.getString("speed");
                                String item_distance = item.getString("distance");
                                String item_username = item.getString("username");
                                String item_cardid = item.getString("cardid");
                                String item_phone = item.getString("phone");
                                String item_phone_state = item.getString("phone_state");
                                String item_company = item.getString("company");
                                String item_brand = item.getString("brand");
                                String item_deposit = item.getString("deposit");
                                String item_address = item.getString("address");
                                String item_carid = item.getString("carid");
                                String item_reamount = item.getString("reamount");

                                // 司机是否接单
                                String item_work = item.getString("wrok");
                                boolean work;
                                // The server field is spelled "wrok". Only "1" counts as taking
                                // orders, just as only "1" marks iscall true below.
                                if (item_work.equalsIgnoreCase("1")) {
                                    work = true;
                                } else {
                                    work = false;
                                }

                                String item_iscall = item.getString("iscall");
                                boolean iscall;
                                if (item_iscall.equalsIgnoreCase("1")) {
                                    iscall = true;
                                } else {
                                    iscall = false;
                                }

                                String item_dateline = item.getString("dateline");
                                String item_imei = item.getString("imei");

                                taxi = new Taxi(item_id, item_lng, item_lat, item_speed, item_distance,
                                item_username, item_cardid, item_phone, item_company, item_brand, item_deposit, item_address,
                                item_carid, item_reamount, work, iscall, item_dateline, item_imei, item_phone_state);
                                list.add(taxi);
                            }
                            NearbyDirverAdapter nearyDirverAdapter = new NearbyDirverAdapter(context, list);
                            lv.setAdapter(nearyDirverAdapter);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same download and parsing as TaskDownloadTaxiList, but the taxis go to the map markers
     * rather than the list.
     */
    final class TaskFlushTaxiList extends AsyncTask<String, Void, String> {

        private Taxi taxi;

        @Override
        protected String doInBackground(String... params) {
            String lon = params[0];
            String lat = params[1];
            return lon != null && lat != null ? Api.getTaxiList(lon, lat, "100000") : "false";
        }

        @Override
        protected void onPreExecute() {

            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            pb.setVisibility(View.GONE);
            if (!result.equals("false")) {
                list = new ArrayList<Taxi>();
                if (result.length() != 0) {
                    try {
                        JSONArray array = new JSONArray(result);
                        if (array.length() > 0) {
                            list.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                String item_id;
                                if (item.isNull("id")) {
                                    item_id = null;
                                } else {
                                    item_id = item.getString("id");
                                }
                                String item_lng = item.getString("lng");
                                String item_lat = item.getString("lat");
                                String item_speed = item.getString("speed");
                                String item_distance = item.getString("distance");
                                String item_username = item.getString("username");
                                String item_cardid = item.getString("cardid");
                                String item_phone = item.getString("phone");
                                String item_phone_state = item.getString("phone_state");
                                String item_company = item.getString("company");
                                String item_brand = item.getString("brand");
                                String item_deposit = item.getString("deposit");
                                String item_address = item.getString("address");
                                String item_carid = item.getString("carid");
                                String item_reamount = item.getString("reamount");

                                // 司机是否接单
                                String item_work = item.getString("wrok");
                                boolean work;
                                if (item_work.equalsIgnoreCase("1")) {
                                    work = true;
                                } else {
                                    work = false;
                                }

                                String item_iscall = item.getString("iscall");
                                boolean iscall;
                                if (item_iscall.equalsIgnoreCase("1")) {
                                    iscall = true;
                                } else {
                                    iscall = false;
                                }

                                String item_dateline = item.getString("dateline");
                                String item_imei = item.getString("imei");

                                taxi = new Taxi(item_id, item_lng, item_lat, item_speed, item_distance,
                                item_username, item_cardid, item_phone, item_company, item_brand, item_deposit, item_address,
                                item_carid, item_reamount, work, iscall, item_dateline, item_imei, item_phone_state);
                                list.add(taxi);

                            }
                            // Only a nonempty array redraws the markers; an empty one leaves the
                            // old markers on the map.
                            showMapTraffic(list);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fetches notices and, when status is true, stores each entry of app_list through NoticeUtils.
     */
    private class TaskNotice extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... nothing) {
            return Api.getNotice();
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(String result) {
            // An empty response is ignored, and a malformed one is only logged.
            int length = result.length();
            try {
                if (length > 0) {
                    JSONObject object = new JSONObject(result);
                    boolean status = object.getBoolean("status");
                    if (status) {
                        JSONArray array = new JSONArray(object.getString("app_list"));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            NoticeUtils.add(HomeActivity.this.getApplicationContext(), item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Silent login with stored credentials; on success it saves the returned mobile number.
     */
    private class TaskAutoLogin extends AsyncTask<String, Void, String> {

        private String username;
        private String password;
        private Context context;

        private TaskAutoLogin(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            this.username = params[0];
            this.password = params[1];
            Boolean third = Boolean.valueOf(params[2]);
            return Api.log(this.username, this.password, third);
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb.setVisibility(View.GONE);
            //判断是否从服务器返回数据
            if (result.trim().length() == 0) {
                Toast.makeText(this.context, "网络连接失败", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject object = new JSONObject(result);
                    boolean status = object.getBoolean("status");
                    if (status) {
                        String phone = object.getString("mobile");
                        if (!phone.equals("")) {
                            // Writes through the sp field that onStart sets.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("mobile", phone);
                            editor.commit();
                        }
                        Toast.makeText(this.context, "登录成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // The failure text comes URL-encoded in "code" and is decoded for the
                        // toast.
                        Toast.makeText(this.context, URLDecoder.decode(object.getString("code")), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 司机与乘客之间的物理路线
     */
    private class TaskTaxiPosition extends AsyncTask<Void, Void, String> {

        private JSONObject object;

        @Override
        protected String doInBackground(Void... nothing) {
            // Needs myLocation; the user's position is sent as microdegree integers in string
            // form.
            return Api.getTaxiPosition(HomeActivity.this.dirverInfo.getImei(), String.valueOf(myLocation.getLatitudeE6()), String
                .valueOf(myLocation.getLongitudeE6()));
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            pb.setVisibility(View.GONE);
            if (result != null) {
                try {
                    object = new JSONObject(result);
                    double lat = object.getDouble("lat");
                    double lng = object.getDouble("lng");
                    // The marker at index 0 is moved in place; any failure, including JSON errors,
                    // is only logged.
                    trafficItems.getItem(0).getPoint().setLatitudeE6((int) (lat * 1e6));
                    trafficItems.getItem(0).getPoint().setLongitudeE6((int) (lng * 1e6));
                    trafficItems.updateItem(trafficItems.getItem(0));
                    mapView.refresh();
                    showLine(lat, lng);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 司机详情Items，附近司机覆盖物
     */
    private class TrafficOverlayItem extends ItemizedOverlay {

        private List<Taxi> nearbyTaxis;

        public TrafficOverlayItem(List<Taxi> list) {
            // Every marker uses the taxi icon.
            super(HomeActivity.this.getResources().getDrawable(R.drawable.image_taxi_icon), HomeActivity.this.mapView);
            this.nearbyTaxis = list;
        }

        @Override
        protected OverlayItem createItem(int i) {
            // Refers to the outer trafficItems field rather than to this object.
            return trafficItems.getItem(i);
        }

        @Override
        public int size() {
            return super.size();
        }

        /**
         * 司机详情onTap
         */
        @Override
        public boolean onTap(int i) {
            // In ride mode, taps are swallowed without a popup; otherwise any open popup is
            // replaced.
            if (!isPosition) {
                removeView();
                showView(i);
            }
            return true;
        }

        /**
         * Builds the popup for taxi i: tapping its body closes it, ordering needs stored
         * credentials, and calling dials only when phone_state is "1".
         */
        public void showView(final int i) {
            final Taxi taxi;
            taxi = nearbyTaxis.get(i);
            popView = View.inflate(HomeActivity.this, R.layout.layout_pop_taxi, null);
            TextView textCarid = (TextView) popView.findViewById(R.id.text_taxi_carid);
            textCarid.setText(taxi.getCarid());
            final Button buttonOrder = (Button) popView.findViewById(R.id.button_taxi_order);
            final Button buttonCall = (Button) popView.findViewById(R.id.button_taxi_call);
            RelativeLayout rl_pop = (RelativeLayout) popView.findViewById(R.id.rl_pop);
            rl_pop.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeView();
                }
            });
            buttonOrder.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (username == null || password == null) {
                        Intent loginIntent = new Intent(getApplicationContext(), LoginBeforeActivity.class);
                        HomeActivity.this.startActivity(loginIntent);
                        overridePendingTransition(R.anim.tran_in, R.anim.tran_out); //Activity之间平移动画
                    } else {
                        // Opens TakingCarActivity for this taxi's IMEI; the result comes back
                        // through onActivityResult.
                        startTakingCar(taxi.getImei());
                    }
                }
            });
            buttonCall.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (taxi.getPhone_state().equals("1")) {
                        HomeActivity.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", taxi.getPhone()))));
                    } else {
                        Toast.makeText(getApplicationContext(), "抱歉，司机设置了不接乘客电话", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Anchored bottom-centre at the marker's point, so the popup sits above the taxi.
            mapView.addView(HomeActivity.this.popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
            getItem(i).getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
        }

        /**
         * Sets popView to null once removed, the same rule that the touch listener follows.
         */
        private void removeView() {
            if (popView != null) {
                mapView.removeView(popView);
                popView = null;
            }
        }
    }

    /**
     *子线程，获取当前获取选中司机的实时坐标
     */
    public class getTaxiPosition implements Runnable {

        private String imei;

        getTaxiPosition(String imei) {
            this.imei = imei;
        }

        @Override
        public synchronized void run() {
            JSONObject object = null;
            // Polls about every 4 s while a ride is shown. isPosition is the only way out:
            // ShowNormalUi or onDestroy clears it, and the loop breaks on its next pass, after
            // one more request.
            while (true) {
                // Sends the outer lat and lon strings of the latest fix, before isPosition is
                // checked on each pass; the lat and lng declared below shadow these fields inside
                // the loop.
                String result = Api.getTaxiPosition(imei, lat, lon);
                try {
                    if (isPosition) {
                        if (result != null) {
                            object = new JSONObject(result);
                            final double lat = object.getDouble("lat");
                            final double lng = object.getDouble("lng");
                            int distance = object.getInt("distance");
                            // The update is skipped while the driver marker is missing; a
                            // JSONException skips one pass, and the loop sleeps and retries.
                            if (trafficItems != null && trafficItems.getItem(0) != null) {
                                // The marker and the map are changed on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        trafficItems.getItem(0).getPoint().setLatitudeE6((int) (lat * 1e6));
                                        trafficItems.getItem(0).getPoint().setLongitudeE6((int) (lng * 1e6));
                                        trafficItems.updateItem(trafficItems.getItem(0));
                                        mapView.refresh();
                                    }
                                });
                                // The distance travels in arg1, and handler formats it.
                                Message msg = new Message();
                                msg.arg1 = distance;
                                msg.what = UPDATE_DISTANCE;
                                handler.sendMessage(msg);
                            }
                        }
                    } else {
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Waits about 4 s between requests, on top of the request time.
                    Thread.sleep(4000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the server the passenger is on board for order subid, then opens the evaluate screen
     * whatever the reply.
     */
    private class TaskTakeOnCar extends AsyncTask<Integer, Void, String> {

        public TaskTakeOnCar(Context context) {
        }

        @Override
        protected String doInBackground(Integer... params) {
            return Api.takeOnTaxi(params[0]);
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb.setVisibility(View.GONE);
            enterEvaluteActivity();
        }

    }

}
