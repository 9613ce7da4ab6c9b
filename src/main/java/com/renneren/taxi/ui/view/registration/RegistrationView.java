/*
 * Serves as the base for paged registration screens: it wires previous, next and register buttons,
 * then subclasses pass their page views to build, which attaches them to a ViewPager. Page changes
 * fade the navigation buttons and dismiss the keyboard. Moving back from the first page asks for
 * confirmation before returning to viewToGoBack. Registration results arrive through the
 * RegistrationManager delegate callbacks, each of which unlocks the screen before showing its
 * outcome.
 */
package com.renneren.taxi.ui.view.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRPagerAdapter;
import com.renneren.ui.view.DRView;
import com.renneren.util.Interfaces;

import java.util.List;

public abstract class RegistrationView extends DRView implements RegistrationManager.RegistrationDelegate, View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * This is the screen shown when the user leaves the flow or registers successfully.
	 */
	protected DRView viewToGoBack;

	protected ViewPager viewPager;
	protected DRPagerAdapter drPagerAdapter;
	
	private Button previousButton, nextButton;
	
	/**
	 * The layout must contain the previous, next and register button ids; register clicks call
	 * register().
	 */
	public RegistrationView(final DRActivity drActivity, ViewGroup parent, int layout, DRView viewToGoBack) {
		super(drActivity, parent, layout);
		
		this.viewToGoBack = viewToGoBack;
		
		drActivity.setPortraitMode();
		
		previousButton = (Button)view.findViewById(R.id.registration_previus_button);
		nextButton = (Button)view.findViewById(R.id.registration_next_button);
		
		view.findViewById(R.id.registration_register_button).setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		drActivity.setAdjustMode(true);
	}
	
	/**
	 * This must run before the navigation methods, since they read viewPager and drPagerAdapter.
	 * The page listener is added after the adapter, so page 0's button state is set by a direct
	 * onPageSelected call.
	 */
	protected void build(List<DRView> drViews){
		drPagerAdapter = new DRPagerAdapter<DRView>(drActivity, drViews);
		viewPager = (ViewPager)view.findViewById(R.id.registration_view_pager);
		viewPager.setAdapter(drPagerAdapter);
		viewPager.addOnPageChangeListener(this);
		
		onPageSelected(0);
		drActivity.uiManager.unlockScreen();
	}
	
	/**
	 * The first page has no earlier page, so this asks to leave the flow instead.
	 */
	public void previousPage(){
		int position = viewPager.getCurrentItem();
		
		if(position > 0){
			viewPager.setCurrentItem(position - 1);
		}else {
			goBack();
		}
	}
	
	/**
	 * This does nothing on the last page; with 3 pages, position 2 stays put.
	 */
	public void nextPage(){
		int position = viewPager.getCurrentItem();
		
		if(position < drPagerAdapter.getCount() - 1){
			try{
				viewPager.setCurrentItem(position + 1);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the "Salir" choice navigates; "No salir" just closes the dialog and keeps the entered
	 * data.
	 */
	private void goBack(){
		drActivity.uiManager.showAlert("Cancelar registro","Si sale de la pantalla de registro se perderá la información ingresada.\n\n¿Desea salir?",
		"Salir",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				drActivity.showView(viewToGoBack, false, true, null);
			}
		},
		"No salir", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.registration_next_button:
			nextPage();
			break;
		case R.id.registration_previus_button:
			previousPage();
			break;
		case R.id.registration_register_button:
			register();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRegistrationSuccess(Driver driver) {
		drActivity.uiManager.unlockScreen();
		// The success alert is handed to showView as a task instead of being shown directly here.
		drActivity.showView(viewToGoBack, false, true, new Interfaces.TaskNoParamNoReturn() {
			@Override
			public void run() {
				drActivity.uiManager.showAlert("!Registrado!","Tu registro ha sido exitoso, a tu correo han sido enviados los detalles del registro.\n\nEn los próximos días te confirmaremos cuando tu usuario se encuente activo y puedas ingresar.");
			}
		});
	}
	
	@Override
	public void onRegistrationEmailError(String email) {
		drActivity.uiManager.unlockScreen();
		drActivity.uiManager.showAlert("Error","La cuenta de correo " + email + " ya se encuentra registrada, verifica que la información ingresada sea correcta");
	}
	
	@Override
	public void onRegistrationDocumentError(String document) {
		drActivity.uiManager.unlockScreen();
		drActivity.uiManager.showAlert("Error","El documento " + document + " ya se encuentra registrado, verifica que la información ingresada sea correcta");
	}
	
	@Override
	public void onRegistrationConnectionError() {
		drActivity.uiManager.unlockScreen();
		drActivity.uiManager.showAlert("Error","No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
	}
	
	@Override
	public void onRegistrationInfoError() {
		drActivity.uiManager.unlockScreen();
		drActivity.uiManager.showAlert("Error","No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
		// After the alert it steps back one page, or from the first page asks through the
		// confirmation dialog whether to leave.
		onBackPressed();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The keyboard is dismissed on every scroll callback, so a swipe hides it while the page
		// moves.
		drActivity.dismissKeyBoard();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		Log.d("onPageSelected", "position: " + position + " - count: " + drPagerAdapter.getCount());
		// Previous fades out and becomes INVISIBLE only once the fade ends; showing sets VISIBLE
		// first so the fade-in can be seen.
		if(position < 1){
			drActivity.uiManager.alpha(previousButton, 100, 0f, new UIManager.UIManagerAnimationDelegate() {
				@Override
				public void onAnimationFinished(boolean finished) {
					previousButton.setVisibility(View.INVISIBLE);
				}
			});
		}else {
			previousButton.setVisibility(View.VISIBLE);
			drActivity.uiManager.alpha(previousButton, 100, 1f, null);
		}
	
		// The >= means a single-page pager hides both buttons; with 3 pages, position 2 hides
		// next.
		if(position >= drPagerAdapter.getCount() - 1){
			drActivity.uiManager.alpha(nextButton, 100, 0f, new UIManager.UIManagerAnimationDelegate() {
				@Override
				public void onAnimationFinished(boolean finished) {
					nextButton.setVisibility(View.INVISIBLE);
				}
			});
		}else {
			nextButton.setVisibility(View.VISIBLE);
			drActivity.uiManager.alpha(nextButton, 100, 1f, null);
		}
		
		drActivity.dismissKeyBoard();
	}
	
	@Override
	public boolean onBackPressed() {
		
		// viewPager is null until build runs, so before that, back goes straight to viewToGoBack
		// without confirmation. Both paths return false.
		if(viewPager != null){
			previousPage();
		}else {
			drActivity.uiManager.unlockScreen();
			drActivity.showView(viewToGoBack, false, true, null);
		}
		
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			// The result is forwarded to the page currently shown; before build the null pager or
			// adapter throws, and that is printed and ignored.
			drPagerAdapter.getViewAtIndex(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
