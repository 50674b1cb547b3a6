/*
 * Guards the websocket handshake on /NSHandler. Each request URI is classified as a server
 * connection or a non-server client, and any other path is rejected with 404. Any RegionID or
 * IsServer header must then agree with what the URI implies. Credentials are checked by kind:
 * servers by the AuthKey header, other clients by the agent-device cache or the probe auth key. A
 * passing request gets a session flag and continues down the chain, and every other request
 * receives 401. NSProvider.connect builds exactly these two path shapes.
 */
package com.calvodex.server.websocket;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NSFilter implements Filter {

    private static final Logger LOGGER = NSLogger.getInstance().getLogger();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        String isServerStr="false", uniqueid="";
 
        // matches() needs the whole request URI to equal /NSHandler/server, so any prefix before
        // it or any trailing segment falls through to the client pattern.
        Pattern serverUrlPattern = Pattern.compile("\\/NSHandler\\/server");
        Matcher m = serverUrlPattern.matcher(httpRequest.getRequestURI());
        if (m.matches()) {
            isServerStr="true";
            // The id comes from the query string here, so it is null when the uniqueId parameter
            // is missing.
            uniqueid = httpRequest.getParameter("uniqueId");
        }
        else
        {
            // Non-server clients connect as /NSHandler/<uniqueId>/false
            Pattern p = Pattern.compile("\\/NSHandler\\/([\\p{L}\\p{N}_\\s]+)\\/false");
            // The id segment allows only letters, digits, underscores and whitespace:
            // /NSHandler/Region_1/false yields Region_1, while /NSHandler/a-b/false fails and gets
            // 404.
            m = p.matcher(httpRequest.getRequestURI());
            if (!m.matches()) {
                LOGGER.log(Level.INFO, "NSFilter : requestURI pattern mismatches");
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND, NmsUtil.GetString("webclient.map.errormessage.pathnotfound"));
                return;
            }
            isServerStr="false";
            uniqueid = m.group(1);
        }

        String isServerHeader = httpRequest.getHeader("IsServer");
        String regionIDHeader = httpRequest.getHeader("RegionID");
        String authKey  = httpRequest.getHeader("AuthKey");
        
        // Each header is checked only when present, and equals is case-sensitive, so IsServer:
        // True on a server URI is rejected, and so is any RegionID header when uniqueid is null.
        if((regionIDHeader != null && !regionIDHeader.equals(uniqueid)) || (isServerHeader != null && !isServerHeader.equals(isServerStr))) {
            LOGGER.log(Level.INFO, "NSFilter : RegionID or IsServer header mismatches with requestURI :: " + httpRequest.getRequestURI());
            LOGGER.log(Level.INFO, "NSFilter : IsServer ::" + isServerHeader);
            LOGGER.log(Level.INFO, "NSFilter : RegionID ::" + regionIDHeader);
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, NmsUtil.GetString("jsp.commonstr.Unauthorized"));
            return;
        }
        boolean isServer = Boolean.parseBoolean(isServerStr);
        // For clients the agent cache is tried first, and the probe check runs only if that fails;
        // servers are judged by the AuthKey header alone.
        boolean isValidAuthKey = ! isServer ? isValidAgentDevice(uniqueid) || isValidProbeAuthKey(regionIDHeader,authKey) : isValidServerAuthKey(authKey);

        LOGGER.log(Level.INFO, "NSFilter : isValidAuthKey :: " + isValidAuthKey);
        LOGGER.log(Level.INFO, "NSFilter : isServer :: " + isServer);

        if(isValidAuthKey) {
            // getSession() creates a session when none exists, so the flag is always recorded
            // before the request is passed on.
            httpRequest.getSession().setAttribute("isValidWebsocketRequest", "true");
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, NmsUtil.GetString("jsp.commonstr.Unauthorized"));
        }
    }

    @Override
    public void destroy() {
    }

    private boolean isValidAgentDevice(String uniqueid) {
        // Both conditions must hold, so this never accepts a device while isCentral is set.
        return !NmsUtil.isCentral && AgentUtil.isAgentDeviceInCache(uniqueid);
    }

    private boolean isValidProbeAuthKey(String regionId, String authKey) {
        if(!NmsUtil.isCentral) {
            return false;
        }
        Boolean isValidProbeAuthKey = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionId,authKey);
        // A null result from validateAuthKey counts as invalid.
        return isValidProbeAuthKey != null ? isValidProbeAuthKey : false;
    }

    private boolean isValidServerAuthKey(String authKey) {
        return NSAuthKeyGenerator.getInstance().isValidAuthKey(authKey);
    }
}
