package com.jalderex.app;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalderex.app.presence.PresencePlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the Capacitor bridge.
        registerPlugin(PresencePlugin.class);
        registerPlugin(AppSettingsPlugin.class);
        super.onCreate(savedInstanceState);

        // Lemos os insets do teclado (IME) e das barras do sistema e os
        // aplicamos como padding no conteúdo: quando o teclado abre, a área
        // do WebView encolhe e os campos de texto continuam visíveis.
        final View contentView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The keyboard inset already covers the navigation bar, so taking the larger value
            // avoids double padding.
            int bottomInset = Math.max(ime.bottom, systemBars.bottom);
            view.setPadding(0, systemBars.top, 0, bottomInset);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
    }
}
