package com.renneren.taxi;

import static org.junit.Assert.assertTrue;

import com.renneren.taxi.ui.view.login.LoginView;

import org.junit.Test;

public class SmokeTest extends AppTest {
    @Test
    public void startShowsLogin() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
    }
}
