package com.syvano.hypervpn.base.utils;

/** The kinds of file an OpenVPN config refers to, which ServerRepository inlines into the profile. */
public enum ConfigFileType {
    CA_CERTIFICATE,
    CLIENT_CERTIFICATE,
    KEYFILE,
    TLS_AUTH_FILE,
    PKCS12,
    CRL_FILE
}
