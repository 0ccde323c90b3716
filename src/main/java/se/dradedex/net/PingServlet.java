package se.dradedex.net;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers the share server's reachability test with a fixed first line. */
public class PingServlet extends HttpServlet {

    /** The line ShareBean's access test expects. */
    public static final String REPLY = "mileNix album sharing";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("UTF-8");
        resp.setStatus(HttpServletResponse.SC_OK);
        // println adds the platform line separator, so a client should compare the first line
        // only.
        resp.getWriter().println(REPLY);
    }
}
