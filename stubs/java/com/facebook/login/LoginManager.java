// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager, not the real library.
// It signs nobody in on its own: a LoginButton click reports onCancel.
// Only a test may hand it a profile:
//     LoginManager.getInstance().setPerfilDeTeste("123", "Nome", "nome@exemplo.com");
// after which a LoginButton click goes through onSuccess with an AccessToken carrying that profile,
// and GraphRequest.newMeRequest(token, cb).executeAsync() answers {id, name, email} on the main looper.
// logOut() clears the profile (the current access token).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static LoginManager instancia;
    private AccessToken tokenAtual;

    public static synchronized LoginManager getInstance() {
        if (instancia == null) {
            instancia = new LoginManager();
        }
        return instancia;
    }

    public void setPerfilDeTeste(String id, String nome, String email) {
        tokenAtual = new AccessToken(id, nome, email);
    }

    public AccessToken getTokenAtual() {
        return tokenAtual;
    }

    public void logOut() {
        tokenAtual = null;
    }
}
