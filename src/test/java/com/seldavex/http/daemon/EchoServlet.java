/*
 * Answers each GET by choosing one of three lookups from the first path segment and printing the
 * found string as the body, so tests can see what the daemon placed in the web application.
 */
package com.seldavex.http.daemon;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The test's web application: answers /param/NAME with a context init parameter, /env/NAME with a
 * java:comp/env lookup and /resource/NAME with a resource of the web application's class loader.
 */
public class EchoServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Path info such as /param/greeting splits into "", "param" and "greeting", so index 1
        // selects the lookup and index 2 is the name.
        String[] path = request.getPathInfo().split("/");
        String name = path[2];
        String answer;
        if ("param".equals(path[1])) {
            answer = getServletContext().getInitParameter(name);
        } else if ("env".equals(path[1])) {
            try {
                answer = (String) new InitialContext().lookup("java:comp/env/" + name);
            } catch (NamingException e) {
                throw new ServletException(e);
            }
        } else {
            // Any segment other than param or env lands here and reads the named resource through
            // the thread's context class loader as UTF-8.
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        response.getWriter().print(answer);
    }
}
