/*
 * Lets a user place route points on a map by long press and builds a directions request from them.
 * The first marker is the start, the second the end, any others waypoints, up to nine in all.
 * generar turns the markers into origin, destination and optimized waypoint parameters, redraws
 * them, hands the map and URL to HiloMapas and turns the generate button into a confirm button.
 * Confirming saves the URL, with its xml segment changed to json, under "urlmapa" and opens
 * DetalleMiRuta; borrar undoes all of this. A navigation drawer shows driver or passenger screens
 * by the "conductor" preference and can switch that flag.
 */
package com.mellelia.easyroadandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapsActivity extends AppCompatActivity {
	private GoogleMap mMap;
	/**
	 * Order carries meaning: index 0 is the origin, index 1 the destination, and later indices are
	 * waypoints, both when building the URL and when choosing colours.
	 */
	private ArrayList<Marker>marcadores=new ArrayList<Marker>();
	private LocationManager locationManager;
	/**
	 * Becomes true after the first location fix, so the camera is centred only once.
	 */
	private boolean gpslisto=false;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private String mActivityTitle;
	private ArrayAdapter<String>mAdapter;
	@Override public void onBackPressed() {}
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);setContentView(R.layout.activity_maps);
		mDrawerList = (ListView)findViewById(R.id.navList);
		addDrawerItems();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mActivityTitle = getTitle().toString();
		setupDrawer();
		// Has to run before the lines below, which configure mMap.
		setUpMapIfNeeded();
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setRotateGesturesEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		escuchardedo();
		Button bborrar = (Button) findViewById(R.id.botonborrar);
		Button button = (Button) findViewById(R.id.botongenerar);
		// The delete button stays hidden until a route has been generated.
		bborrar.setVisibility(View.INVISIBLE);
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
		{
			@Override public void onMyLocationChange(Location location)
			{
				// On the first fix the camera jumps to the user and zooms to 16; later fixes are
				// ignored so the user's own panning is not overridden.
				if(gpslisto==false) { CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())); CameraUpdate zoom = CameraUpdateFactory.zoomTo(16); mMap.moveCamera(center); mMap.animateCamera(zoom); gpslisto=true; }
			}
		});
	}
	/**
	 * After onCreate mMap is already set, so this call finds it non-null and does nothing more.
	 */
	@Override protected void onResume() { super.onResume(); setUpMapIfNeeded(); }
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the MapFragment.
			mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) { setUpMap(); }
		}
	}

	private void setUpMap() {}
	@Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.menu_main, menu); return true; }

	public void cambiarmapa(View view) {
		// Any type other than normal, not only hybrid, switches back to normal.
		if(mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	public void generar(View view) {
		// At least an origin and a destination are needed; with fewer, only the dialog below is
		// shown.
		if(marcadores.size()>1)
		{
			final StringBuilder url=new StringBuilder("http://maps.googleapis.com/maps/api/directions/xml?");
			// LatLng.toString gives "lat/lng: (lat,lng)", so stripping the prefix and the ")"
			// leaves "lat,lng", e.g. "lat/lng: (4.6,-74.1)" becomes "4.6,-74.1".
			String desde=marcadores.get(0).getPosition().toString().replace("lat/lng: (","").replace(")","");
			String hacia=marcadores.get(1).getPosition().toString().replace("lat/lng: (","").replace(")","");
			url.append("origin="+desde);
			url.append("&sensor=true");
			url.append("&destination="+hacia);
			int max=marcadores.size();
			// Waypoints start at index 2: the first adds the "waypoints=optimize:true|" prefix and
			// later ones add "|", so four markers give "&waypoints=optimize:true|A|B".
			for(int i=2;i<max;i++)
			{
				try
				{
					String wp=marcadores.get(i).getPosition().toString().replace("lat/lng: (","").replace(")","");
					if(i==2)
					{
						url.append("&waypoints=optimize:true|"+wp);
					}
					else
					{
						url.append("|"+wp);
					}
				}
				catch(Exception e1)
				{
					Log.i("EXCEPTION: ",e1.toString());
				}
			}
			Log.i("URL MAPAS: ",url.toString());
			// The map is cleared and each marker is redrawn from its current position, coloured by
			// index: green, then red, then cyan.
			mMap.clear();
			int cont=0;
			for(Marker m:marcadores)
			{
				mMap.addMarker(new MarkerOptions().position(m.getPosition()).title(m.getTitle()).icon(BitmapDescriptorFactory.defaultMarker(cont==0?BitmapDescriptorFactory.HUE_GREEN:cont==1?BitmapDescriptorFactory.HUE_RED:BitmapDescriptorFactory.HUE_CYAN)));
				cont++;
			}
			// The map and the finished URL builder are handed to HiloMapas.
			new HiloMapas(mMap,url).execute();
			Button bborrar=(Button)
			findViewById(R.id.botonborrar);
			bborrar.setVisibility(View.VISIBLE);
			Button g=(Button)findViewById(R.id.botongenerar);
			g.setText("Confirmar Ruta");
			// The same button now confirms instead of generating: the xml path segment becomes
			// json, the URL is stored under "urlmapa" and confirmar opens the detail screen.
			g.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { SharedPreferences settingsa = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE); SharedPreferences.Editor editor=settingsa.edit(); String urlguardar=url.toString(); System.out.println("ANTES DE CAMBIO: "+urlguardar); urlguardar=urlguardar.replace("xml", "json"); System.out.println("DESPUES DE CAMBIO: "+urlguardar); System.out.println("GUARDANDO: "+urlguardar); editor.putString("urlmapa", urlguardar); editor.apply(); confirmar(); } });
		}
		else
		{
			AlertDialog.Builder alerta=new AlertDialog.Builder(this);
			alerta.setTitle("Ups");
			alerta.setMessage("Es necesario añadir minimo 2 puntos (inicio y final) para generar una ruta");
			alerta.setCancelable(false);
			alerta.setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogo1, int id) {} });
			alerta.show();
		}
	}
	/**
	 * Empties the list as well as the map, so the next long press starts a new route with the
	 * origin, and puts back the generate label and listener that generar replaced.
	 */
	public void borrar(View view)
	{
		mMap.clear(); Button bborrar=(Button)findViewById(R.id.botonborrar); bborrar.setVisibility(View.INVISIBLE);
		Button g=(Button)findViewById(R.id.botongenerar); g.setText("Generar Ruta"); g.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { generar(v); } });
		marcadores.clear();
	}

	/**
	 * Stores "-1" under "datemapa" and "timemapa" in the same file as the saved "urlmapa", then
	 * opens DetalleMiRuta.
	 */
	private void confirmar() { SharedPreferences settingsa = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE); SharedPreferences.Editor editor = settingsa.edit(); editor.putString("datemapa", "-1"); editor.putString("timemapa", "-1"); editor.apply(); Intent i = new Intent(this, DetalleMiRuta.class); startActivity(i); }
	public void ayuda(View view) { AlertDialog.Builder alerta = new AlertDialog.Builder(this); alerta.setTitle("Ayuda"); alerta.setMessage("Para crear una ruta es necesario añadir minimo 2 puntos (inicio y fin) al mapa.\nTambien puede agregar puntos de ruta para generar una ruta personalizada.\n El primer marcador será el inicio, el segundo el final y los demas seran puntos de ruta.\nPara agregar un marcador, realice un toque prolongado en el lugar que desea colocarlo.\n Recuerde que puede agregar maximo 8 puntos."); alerta.setCancelable(false); alerta.setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogo1, int id) {} }); alerta.show(); }
	private void escuchardedo()
	{
		// Markers are draggable and generar reads getPosition at the time of the tap, so dragging
		// a marker changes the route it builds.
		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
		{
			@Override public void onMapLongClick(LatLng point)
			{
				// Adding is allowed while fewer than nine markers exist, so the ninth is the last
				// one accepted and later long presses are ignored.
				if(marcadores.size()<9)
				{
					Marker nuevo;
					// The title and colour follow the current count: the first marker is the
					// start, the second the end, the rest route points.
					if(marcadores.size()==0)
					{
						nuevo=mMap.addMarker(new MarkerOptions().position(point).title("Inicio de Ruta").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).draggable(true));
					}
					else if(marcadores.size()==1)
					{
						nuevo=mMap.addMarker(new MarkerOptions().position(point).title("Fin de Ruta").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).draggable(true));
					}
					else
					{
						nuevo=mMap.addMarker(new MarkerOptions().position(point).title("Punto de Ruta").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)).draggable(true));
					}
					marcadores.add(nuevo);
				}
			}
		});
	}
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) { return true; }
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Syncs the drawer indicator after state restore so it matches whether the drawer is open.
	 */
	@Override protected void onPostCreate(Bundle savedInstanceState) { super.onPostCreate(savedInstanceState); mDrawerToggle.syncState(); }
	@Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); mDrawerToggle.onConfigurationChanged(newConfig); }
	private void setupDrawer()
	{
		// While the drawer is open the bar reads "Menu"; closing it restores the title saved in
		// onCreate, and each change rebuilds the options menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close)
		{
			/** Called when a drawer has settled in a completely open state. */ @Override public void onDrawerOpened(View drawerView)
			{super.onDrawerOpened(drawerView);getSupportActionBar().setTitle("Menu");invalidateOptionsMenu();}
			/** Called when a drawer has settled in a completely closed state. */ @Override public void onDrawerClosed(View view)
			{super.onDrawerClosed(view);getSupportActionBar().setTitle(mActivityTitle);invalidateOptionsMenu();}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	private void addDrawerItems() {
		final SharedPreferences sp = getSharedPreferences(getString(R.string.prefs),MODE_PRIVATE);
		String[] opciones;
		// The empty string entries are spacers; the mode switch sits at index 8 for drivers and
		// index 5 for passengers, and the click handler's case numbers must match these indices.
		if(sp.getBoolean("conductor", false))
			opciones=new String[]{"Mi Ruta","Crear Otra Ruta","Solicitudes","Aceptados","Mi Perfil","Notificaciones","Mensajes","","Modo Pasajero"};
		else
			opciones=new String[]{"Ver Rutas","Mi Perfil","Notificaciones","Mensajes","","Modo Conductor"};

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, opciones);
		mDrawerList.setAdapter(mAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The flag is read again at click time, and the case numbers map to the array
				// chosen above; taps on the spacer fall to default and do nothing.
				if(sp.getBoolean("conductor", false)) {
					switch(position) {
						case 0 :
							startActivity(new Intent(getApplicationContext(),MiRuta.class));
							break;
						case 1 :
							// "Crear Otra Ruta" starts a fresh instance of this screen with an
							// empty marker list.
							startActivity(new Intent(getApplicationContext(),MapsActivity.class));
							break;
						case 2 :
							startActivity(new Intent(getApplicationContext(), Solicitudes.class));
							break;
						case 3 :
							startActivity(new Intent(getApplicationContext(), Aceptados.class));
							break;
						case 4 :
							startActivity(new Intent(getApplicationContext(),Perfil.class));
							break;
						case 5 :
							startActivity(new Intent(getApplicationContext(),Notificaciones.class));
							break;
						case 6 :
							startActivity(new Intent(getApplicationContext(),Mensajes.class));
							break;
						case 8 :
							// Modo Pasajero
							SharedPreferences.Editor e = sp.edit();
							// The flag is written before the passenger screen opens, so the new
							// screen sees the passenger mode.
							e.putBoolean("conductor", false);
							e.apply();
							startActivity(new Intent(getApplicationContext(),VerRutas.class));
							break;
						default: break;
					}
				} else {
					switch(position) {
						case 0 :
							startActivity(new Intent(getApplicationContext(),VerRutas.class));
							break;
						case 1 :
							startActivity(new Intent(getApplicationContext(),Perfil.class));
							break;
						case 2 :
							startActivity(new Intent(getApplicationContext(),Notificaciones.class));
							break;
						case 3 :
							startActivity(new Intent(getApplicationContext(),Mensajes.class));
							break;
						case 5 :
							// Modo Conductor
							SharedPreferences.Editor e = sp.edit();
							// Switching to driver mode sets the flag first, then opens MiRuta, the
							// driver's main screen.
							e.putBoolean("conductor", true);
							e.apply();
							startActivity(new Intent(getApplicationContext(),MiRuta.class));
							break;
						default: break;
					}
				}
			}
		});
	}
}
