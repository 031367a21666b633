// Stand-in for the Facebook Android SDK's com.facebook.AccessToken, not the real library.
// It only carries the test profile set through LoginManager.setPerfilDeTeste (see there).
package com.facebook;

public class AccessToken {
    final String id;
    final String nome;
    final String email;

    public AccessToken(String id, String nome, String email) {
        this.id = id;
        this.nome = nome;
        this.email = email;
    }

    public String getUserId() {
        return id;
    }
}
