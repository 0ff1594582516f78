/**
 * Stands in for the protected application: a small web application (embedded Tomcat 9, an H2 database) whose pages
 * hand request input to each sink the agent guards. Run it under the agent as the README shows.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Usage: java -jar stubs/target/example-app.jar [--port 8080]. Pages (each hands its parameter to one sink):
 * /sql?name, /hello.jsp?name, /writer?name, /stream?name (each with a form: POST /form comment), /redirect?to,
 * /io?name[&amp;text], /nio?name[&amp;text], /exec?text, /connect?host&amp;port, /lookup?host, /load?name, and the request
 * body of POST /deserialize (a Java object) and POST /xml (an XML document).
 */
public final class ExampleApp extends HttpServlet {
    private static final String[] PAGES = {"/sql", "/form", "/writer", "/stream", "/redirect", "/io", "/nio", "/exec",
        "/connect", "/lookup", "/load", "/deserialize", "/xml"};
    private static final String DATABASE = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
    private static final String FORM = "<form method=\"post\" action=\"form\"><input name=\"comment\"><button>Send</button></form>";

    private final Path files;

    private ExampleApp(Path files) {
        this.files = files;
    }

    /** A class that does work when it is read: what a deserialization attack sends to an application. */
    public static final class Job implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String[] command;

        public Job(String... command) {
            this.command = command;
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            new ProcessBuilder(command).start();
        }
    }

    /** The stream the application reads objects through: its own ObjectInputStream, as look-ahead filters are. */
    private static final class ObjectReader extends ObjectInputStream {
        ObjectReader(InputStream in) throws IOException {
            super(in);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8080;
        Path base = Files.createTempDirectory("example-app");
        Path webapp = Files.createDirectories(base.resolve("webapp"));
        try (InputStream jsp = ExampleApp.class.getResourceAsStream("hello.jsp")) {
            Files.copy(jsp, webapp.resolve("hello.jsp"));
        }
        Path files = Files.createDirectories(base.resolve("files"));
        Files.writeString(files.resolve("notes.txt"), "hello\n");
        try (Connection db = DriverManager.getConnection(DATABASE); Statement statement = db.createStatement()) {
            statement.execute("CREATE TABLE users(name VARCHAR(20), email VARCHAR(40))");
            statement.execute("INSERT INTO users VALUES ('alice', 'alice@example.com'), ('bob', 'bob@example.com')");
        }

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addWebapp("", webapp.toString());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        Tomcat.addServlet(context, "pages", new ExampleApp(files));
        for (String page : PAGES) {
            context.addServletMappingDecoded(page, "pages");
        }
        tomcat.start();
        System.out.println("example application on http://127.0.0.1:" + port + "/");
        tomcat.getServer().await();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html");
        try {
            String answer = page(request, response);
            if (answer != null) {
                response.getWriter().print(answer);
            }
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private String page(HttpServletRequest request, HttpServletResponse response) throws Exception {
        switch (request.getServletPath()) {
            case "/sql":
                return users(request.getParameter("name"));
            case "/form":
                return "<p>Thank you for your comment: " + request.getParameter("comment") + "</p>";
            case "/writer":
                request.getSession(); // the session keeps the token of the page's form, as for the JSP page
                response.getWriter().print("<p>Hello " + request.getParameter("name") + "</p>" + FORM);
                return null;
            case "/stream":
                request.getSession();
                response.getOutputStream().write(("<p>Hello " + request.getParameter("name") + "</p>" + FORM).getBytes(StandardCharsets.UTF_8));
                return null;
            case "/redirect":
                response.sendRedirect(request.getParameter("to"));
                return null;
            case "/io":
                return javaIo(new File(files.toFile(), request.getParameter("name")), request.getParameter("text"));
            case "/nio":
                return javaNio(files.resolve(request.getParameter("name")), request.getParameter("text"));
            case "/exec":
                Process process = new ProcessBuilder("/bin/sh", "-c", "echo " + request.getParameter("text")).start();
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            case "/connect":
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(request.getParameter("host"), Integer.parseInt(request.getParameter("port"))), 2000);
                    return "connected to " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                }
            case "/lookup":
                return InetAddress.getByName(request.getParameter("host")).getHostAddress();
            case "/load":
                try {
                    System.loadLibrary(request.getParameter("name"));
                    return "loaded";
                } catch (UnsatisfiedLinkError e) {
                    return "not loaded: " + e.getMessage();
                }
            case "/deserialize":
                try (ObjectReader in = new ObjectReader(request.getInputStream())) {
                    return "read " + in.readObject().getClass().getName();
                }
            case "/xml":
                return "read " + DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.getInputStream())
                        .getDocumentElement().getTextContent();
            default:
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
        }
    }

    private static String users(String name) throws SQLException {
        StringBuilder emails = new StringBuilder();
        try (Connection db = DriverManager.getConnection(DATABASE); Statement statement = db.createStatement();
             ResultSet rows = statement.executeQuery("SELECT email FROM users WHERE name = '" + name + "'")) {
            while (rows.next()) {
                emails.append(rows.getString(1)).append('\n');
            }
        }
        return emails.toString();
    }

    private static String javaIo(File file, String text) throws IOException {
        if (text != null) {
            try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
                out.println(text);
            }
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            return in.readLine();
        }
    }

    private static String javaNio(Path file, String text) throws IOException {
        if (text != null) {
            Files.writeString(file, text + "\n");
        }
        return Files.readAllLines(file).get(0);
    }
}
