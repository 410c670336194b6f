/*
 * Holds a fixed set of WSP connection settings (server address, port, protocol, credentials and
 * three certificate byte arrays) and passes them to the inherited connect call. This lets each
 * proxy connection open a new socket with one call that takes no arguments.
 */
package hob.wsp_passthrough.proxy;

import hob.lib.wsp_connect.wsp_connector;

import java.net.Socket;

public class wsp_auto_connector extends wsp_connector
{
    private final String strc_wsp_ip ;
    private final int inc_port ;
    private final String strc_protocol ;
    private final String strc_username ;
    private final String strc_password ;
    private final byte [] byrrc_cert_cdb ;
    private final byte [] byrrc_cert_cfg ;
    private final byte [] byrrc_cert_pwd ;

    public wsp_auto_connector (String strp_wsp_ip, int inp_port, String strp_protocol,
            String strp_username, String strp_password, byte [] byrrp_cert_cdb,
            byte [] byrrp_cert_cfg, byte [] byrrp_cert_pwd)
    {
        super();
        strc_wsp_ip = strp_wsp_ip;
        inc_port = inp_port;
        strc_protocol = strp_protocol;
        strc_username = strp_username;
        strc_password = strp_password;
        byrrc_cert_cdb = byrrp_cert_cdb;
        byrrc_cert_cfg = byrrp_cert_cfg;
        byrrc_cert_pwd = byrrp_cert_pwd;
    }

    public Socket m_connect () throws Exception
    {
        // Each call opens a separate connection, and the same stored arrays are passed on every
        // call.
        return m_connect(strc_wsp_ip, inc_port, strc_protocol, strc_username, strc_password, byrrc_cert_cdb, byrrc_cert_cfg, byrrc_cert_pwd) ;
    }
}
