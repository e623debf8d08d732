package com.lanmetra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's shared services: its component holds the auth manager, whose providers are
 * registered by id (none by default).
 */
public class ServiceLocator {

    private static final ServiceLocator instance = new ServiceLocator();
    private final Component component = new Component();

    public static ServiceLocator getInstance() {
        return instance;
    }

    public Component getComponent() {
        return component;
    }

    public static class Component {
        private final AuthManager authManager = new AuthManager();

        public AuthManager getAuthManager() {
            return authManager;
        }
    }

    public static class AuthManager {
        private final Map<String, AuthProvider> providers = new HashMap<>();

        public AuthProvider getAuthProvider(String id) {
            return providers.get(id);
        }

        public void registerAuthProvider(String id, AuthProvider provider) {
            providers.put(id, provider);
        }
    }

    /**
     * A signed-in account: where its tokens come from and its current access token.
     */
    public static class AuthProvider {
        public final String tokenUrl;
        private final String accessToken;

        public AuthProvider(String tokenUrl, String accessToken) {
            this.tokenUrl = tokenUrl;
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }
}
