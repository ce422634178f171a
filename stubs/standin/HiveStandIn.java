/*
 * A stand-in for a Hive server, for testing the driver; not a Hive server.
 *
 * It speaks the two wire protocols the driver uses, on 127.0.0.1:
 *  - HiveServer2: SASL PLAIN negotiation, then framed Thrift TCLIService calls;
 *  - HiveServer1: unframed Thrift calls of the old ThriftHive service, read and written by hand;
 *  - Hadapt: HiveServer2's framing with the calls of a Hadapt server (HadaptStandIn).
 * With kerberos() it also runs a Kerberos KDC and takes the SASL mechanism GSSAPI on HiveServer2.
 * Every statement runs in one shared in-memory H2 database. Only a few of Hive's own forms
 * (create/drop database, use, show databases/tables, describe, INSERT INTO TABLE, the
 * string/binary/decimal type words) are rewritten; all other SQL goes to H2 as it is.
 */
package standin;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.apache.hive.service.rpc.thrift.*;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.thrift.*;
import org.apache.thrift.protocol.*;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.layered.TFramedTransport;

public final class HiveStandIn {
    static final String DBMS_NAME = "Apache Hive";
    /**
     * A fixed name and version that GetInfo reports, where a real HiveServer2 reports the Hive
     * build it runs.
     */
    static final String DBMS_VERSION = "2.3.0-standin";
    /** H2's length of a VARCHAR declared without one: such a column is Hive's string. */
    static final int MAX_STRING = 1_000_000_000;
    static final byte SASL_START = 1, SASL_OK = 2, SASL_ERROR = 4, SASL_COMPLETE = 5;

    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String url;
    private final Connection keeper;
    private final ServerSocket hs2;
    private final ServerSocket hs1;
    private final ServerSocket hadapt;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private SimpleKdcServer kdc;
    /** The Kerberos service login of the stand-in started with kerberos(), which takes GSSAPI. */
    private static volatile Subject service;

    private HiveStandIn(int hs2Port, int hs1Port, int hadaptPort) throws Exception {
        // Statements run in an in-memory H2 database named per instance, not in Hive.
        // DB_CLOSE_DELAY=-1 and the keeper connection keep it alive between client connections,
        // and DATABASE_TO_LOWER makes unquoted names lower case.
        url = "jdbc:h2:mem:hive_standin_" + DATABASES.incrementAndGet()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=KEY,VALUE";
        keeper = DriverManager.getConnection(url);
        try (Statement st = keeper.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        hs2 = new ServerSocket(hs2Port, 50, loopback);
        hs1 = new ServerSocket(hs1Port, 50, loopback);
        hadapt = new ServerSocket(hadaptPort, 50, loopback);
        daemon("hs2-accept", () -> accept(hs2, "hs2"));
        daemon("hs1-accept", () -> accept(hs1, "hs1"));
        daemon("hadapt-accept", () -> accept(hadapt, "hadapt"));
    }

    /** Starts both servers on 127.0.0.1; a port of 0 picks a free one. */
    public static HiveStandIn start(int hs2Port, int hs1Port, int hadaptPort) throws Exception {
        return new HiveStandIn(hs2Port, hs1Port, hadaptPort);
    }

    public int hs2Port() { return hs2.getLocalPort(); }

    public int hs1Port() { return hs1.getLocalPort(); }

    public int hadaptPort() { return hadapt.getLocalPort(); }

    /**
     * Starts a Kerberos KDC (Apache Kerby) on localhost for the realm EXAMPLE.COM in dir, with the
     * principals hive/localhost (the service, in hive.keytab) and user (in user.keytab), and
     * writes krb5.conf and jaas.conf (a client login as user) there. The HiveServer2 port then
     * also takes the SASL mechanism GSSAPI. This JVM uses that krb5.conf.
     */
    public synchronized void kerberos(File dir) throws Exception {
        dir.mkdirs();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        File serviceKeytab = new File(dir, "hive.keytab"), userKeytab = new File(dir, "user.keytab");
        kdc.createAndExportPrincipals(serviceKeytab, "hive/localhost");
        kdc.createAndExportPrincipals(userKeytab, "user");
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
        Files.writeString(new File(dir, "jaas.conf").toPath(), "com.sun.security.jgss.initiate {\n"
                + "  com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"" + userKeytab
                + "\" principal=\"user@EXAMPLE.COM\" storeKey=true doNotPrompt=true;\n};\n");
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", serviceKeytab.getPath(), "storeKey", "true",
                "doNotPrompt", "true", "isInitiator", "false", "principal", "hive/localhost@EXAMPLE.COM");
        LoginContext login = new LoginContext("hive", new Subject(), null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        login.login();
        service = login.getSubject();
    }

    /** Stops listening, drops every client connection and the database. */
    public void close() {
        quietly(hs2::close);
        quietly(hs1::close);
        quietly(hadapt::close);
        clients.forEach(s -> quietly(s::close));
        quietly(() -> keeper.createStatement().execute("SHUTDOWN"));
        quietly(keeper::close);
        if (null != kdc) {
            quietly(kdc::stop);
            service = null;
        }
    }

    /** {@code --hs2 10000 --hs1 10001} (the defaults); runs until killed. */
    public static void main(String[] args) throws Exception {
        int hs2Port = 10000, hs1Port = 10001, hadaptPort = 10002;
        File kerberosDir = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--hs2" -> hs2Port = Integer.parseInt(args[++i]);
                case "--hs1" -> hs1Port = Integer.parseInt(args[++i]);
                case "--hadapt" -> hadaptPort = Integer.parseInt(args[++i]);
                case "--kerberos" -> kerberosDir = new File(args[++i]);
                default -> throw new IllegalArgumentException("usage: HiveStandIn [--hs2 port] [--hs1 port] [--hadapt port] [--kerberos dir]");
            }
        }
        HiveStandIn server = start(hs2Port, hs1Port, hadaptPort);
        if (null != kerberosDir) {
            server.kerberos(kerberosDir);
            System.out.println("Kerberos KDC for EXAMPLE.COM: service hive/localhost, client login in " + kerberosDir + "/jaas.conf");
        }
        System.out.println("Hive stand-in listening: HiveServer2 on 127.0.0.1:" + server.hs2Port()
                + ", HiveServer1 on 127.0.0.1:" + server.hs1Port() + ", Hadapt on 127.0.0.1:" + server.hadaptPort());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- connections

    private void accept(ServerSocket server, String protocol) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                daemon(protocol + "-client", () -> serve(s, protocol));
            } catch (IOException e) {
                // closed, or a failed accept: go on until closed
            }
        }
    }

    /** Serves one client until it leaves or sends something it should not; then closes it. */
    private void serve(Socket s, String protocol) {
        try (s; Connection conn = DriverManager.getConnection(url)) {
            Session session = new Session(conn);
            if ("hs1".equals(protocol)) {
                new Hs1(session, new TBinaryProtocol(new TSocket(s), true, true)).run();
            } else if ("hadapt".equals(protocol)) {
                HadaptStandIn.serve(s, session);
            } else if (sasl(s)) {
                TProtocol p = new TBinaryProtocol(new TFramedTransport(new TSocket(s)), true, true);
                TCLIService.Processor<Hs2> processor = new TCLIService.Processor<>(new Hs2(session));
                while (true) {
                    processor.process(p, p);
                }
            }
        } catch (Exception e) {
            // the client left, sent garbage or failed SASL: just close the connection
        } finally {
            clients.remove(s);
        }
    }

    /**
     * SASL PLAIN by hand: frames are {byte status, int length, payload}. Expects START "PLAIN", then
     * OK "authzid\0user\0password"; answers COMPLETE, or ERROR for an empty user. True if it passed.
     */
    static boolean sasl(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String mechanism = new String(readSaslFrame(in, SASL_START), StandardCharsets.UTF_8);
        if ("GSSAPI".equals(mechanism) && null != service) {
            return Subject.doAs(service, (PrivilegedExceptionAction<Boolean>) () -> gssapi(in, s.getOutputStream()));
        }
        if (!"PLAIN".equals(mechanism)) {
            writeSaslFrame(s.getOutputStream(), SASL_ERROR, "Unsupported SASL mechanism: " + mechanism);
            return false;
        }
        String[] parts = new String(readSaslFrame(in, SASL_OK), StandardCharsets.UTF_8).split("\0", -1);
        if (parts.length != 3 || parts[1].isEmpty()) {
            writeSaslFrame(s.getOutputStream(), SASL_ERROR, "No user name given");
            return false;
        }
        writeSaslFrame(s.getOutputStream(), SASL_COMPLETE, "");
        return true;
    }

    /**
     * Kerberos through the JDK's SASL GSSAPI server, as the service principal logged in by
     * kerberos(): the client's frames are OK, its last one may be COMPLETE; the server ends with
     * COMPLETE.
     */
    private static boolean gssapi(DataInputStream in, OutputStream out) throws IOException {
        SaslServer server = Sasl.createSaslServer("GSSAPI", "hive", "localhost", Map.of(Sasl.QOP, "auth"), callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof AuthorizeCallback a) {
                    a.setAuthorized(a.getAuthenticationID().equals(a.getAuthorizationID()));
                }
            }
        });
        byte[] response = readSaslFrame(in, SASL_OK);
        while (true) {
            byte[] challenge = server.evaluateResponse(response);
            if (server.isComplete()) {
                writeSaslFrame(out, SASL_COMPLETE, null == challenge ? new byte[0] : challenge);
                return true;
            }
            writeSaslFrame(out, SASL_OK, challenge);
            response = readSaslFrame(in, SASL_OK);
        }
    }

    /** Reads a frame of the expected status; where OK is expected, the client may end with COMPLETE. */
    private static byte[] readSaslFrame(DataInputStream in, byte expected) throws IOException {
        byte status = in.readByte();
        int length = in.readInt();
        if ((status != expected && !(SASL_OK == expected && SASL_COMPLETE == status)) || length < 0 || length > 65536) {
            throw new IOException("not the expected SASL frame");
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    private static void writeSaslFrame(OutputStream out, byte status, String payload) throws IOException {
        writeSaslFrame(out, status, payload.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeSaslFrame(OutputStream out, byte status, byte[] bytes) throws IOException {
        out.write(ByteBuffer.allocate(5 + bytes.length).put(status).putInt(bytes.length).put(bytes).array());
        out.flush();
    }

    // ---------------------------------------------------------------- statements

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern USE = Pattern.compile("use\\s+(\\w+)", CI);
    private static final Pattern SHOW_DBS =
            Pattern.compile("show\\s+(?:databases|schemas)(?:\\s+like)?(?:\\s+'([^']*)')?", CI);
    private static final Pattern SHOW_TABLES =
            Pattern.compile("show\\s+tables(?:\\s+(?:in|from)\\s+(\\w+))?(?:\\s+like)?(?:\\s+'([^']*)')?", CI);
    private static final Pattern DESCRIBE =
            Pattern.compile("desc(?:ribe)?\\s+(?:formatted\\s+|extended\\s+)?(?:(\\w+)\\.)?(\\w+)", CI);
    private static final Pattern QUOTED = Pattern.compile("'(?:[^'\\\\]++|\\\\.)*+'|\"[^\"]*+\"");

    /** One client's state: its own H2 connection, and so its own current schema. */
    static final class Session {
        final Connection conn;

        Session(Connection conn) throws SQLException {
            this.conn = conn;
            conn.setSchema("default");
        }

        /** Runs a Hive statement; its result holds no result set for a statement without one. */
        Result execute(String hive) throws SQLException {
            Statement st = conn.createStatement();
            try {
                if (st.execute(toH2(hive.trim().replaceFirst(";\\s*$", "").trim()))) {
                    return new Result(st.getResultSet());
                }
                st.close();
                return new Result(null);
            } catch (SQLException e) {
                st.close();
                throw e;
            }
        }

        /** Maps Hive's own forms onto H2; all else goes as it is but for the type words. */
        String toH2(String hive) throws SQLException {
            Matcher m;
            if ((m = USE.matcher(hive)).matches()) {
                return "SET SCHEMA " + quote(m.group(1));
            }
            if ((m = SHOW_DBS.matcher(hive)).matches()) {
                return "SELECT schema_name AS database_name FROM information_schema.schemata"
                        + " WHERE schema_name NOT IN ('information_schema', 'public')"
                        + like("schema_name", m.group(1)) + " ORDER BY 1";
            }
            if ((m = SHOW_TABLES.matcher(hive)).matches()) {
                String schema = m.group(1) != null ? "'" + m.group(1).toLowerCase(Locale.ROOT) + "'" : "CURRENT_SCHEMA";
                return "SELECT table_name AS tab_name FROM information_schema.tables WHERE table_schema = " + schema
                        + like("table_name", m.group(2)) + " ORDER BY 1";
            }
            if ((m = DESCRIBE.matcher(hive)).matches()) {
                return describe((m.group(1) != null ? quote(m.group(1)) + "." : "") + quote(m.group(2)));
            }
            String sql = hive.replaceFirst("(?i)^(create|drop)\\s+database\\b", "$1 SCHEMA")
                    .replaceFirst("(?i)^insert\\s+into\\s+table\\b", "INSERT INTO");
            return outsideQuotes(sql, s -> s
                    .replaceAll("(?i)\\bdefault\\.", "\"default\".")
                    .replaceAll("(?i)\\bstring\\b", "VARCHAR")
                    .replaceAll("(?i)\\bbinary\\b(?!\\s*\\()", "VARBINARY")
                    .replaceAll("(?i)\\bdecimal\\b(?!\\s*\\()", "DECIMAL(10,0)"));
        }

        /** Hive's describe: rows of (col_name, data_type, comment); H2 reports a missing table. */
        private String describe(String table) throws SQLException {
            List<String[]> rows = new ArrayList<>();
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE FALSE")) {
                for (Col c : columns(rs.getMetaData())) {
                    rows.add(new String[] {c.name(), typeName(c, true), ""});
                }
            }
            return values(new String[] {"col_name", "data_type", "comment"}, rows);
        }
    }

    private static String quote(String name) {
        return "\"" + name.toLowerCase(Locale.ROOT) + "\"";
    }

    /** Hive's {@code like 'pattern'} of show (with * as wildcard) as an SQL condition. */
    private static String like(String column, String pattern) {
        return pattern == null ? ""
                : " AND " + column + " LIKE '" + pattern.toLowerCase(Locale.ROOT).replace('*', '%') + "'";
    }

    /** A query of string columns with the given rows, for H2 to answer. */
    private static String values(String[] names, List<String[]> rows) {
        String tuples = (rows.isEmpty() ? List.<String[]>of(new String[names.length]) : rows).stream()
                .map(row -> Arrays.stream(row).map(v -> "'" + Objects.toString(v, "").replace("'", "''") + "'")
                        .collect(Collectors.joining(", ", "(", ")")))
                .collect(Collectors.joining(", "));
        return "SELECT * FROM (VALUES " + tuples + ") AS v(\"" + String.join("\", \"", names) + "\")"
                + (rows.isEmpty() ? " WHERE FALSE" : "");
    }

    /**
     * A Hive string literal, where a backslash escapes the next character, as an SQL one; the
     * value \N is Hive's text form of NULL.
     */
    private static String literal(String quoted) {
        if (!quoted.startsWith("'")) return quoted;
        String value = quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
        return quoted.equals("'\\\\N'") ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /** Applies {@code f} to the parts of {@code sql} outside quoted literals and identifiers. */
    private static String outsideQuotes(String sql, UnaryOperator<String> f) {
        StringBuilder out = new StringBuilder();
        Matcher m = QUOTED.matcher(sql);
        int at = 0;
        while (m.find()) {
            out.append(f.apply(sql.substring(at, m.start()))).append(literal(m.group()));
            at = m.end();
        }
        return out.append(f.apply(sql.substring(at))).toString();
    }

    // ---------------------------------------------------------------- results, types and values

    /** A result column as Hive sees it; length is the maximum length (char, varchar) or the precision. */
    record Col(String name, TTypeId type, int length, int scale) {
    }

    /** A statement's result: its open H2 result set (null if it has none), columns and rows fetched so far. */
    static final class Result {
        final ResultSet rs;
        final List<Col> cols;
        long fetched;

        Result(ResultSet rs) throws SQLException {
            this.rs = rs;
            this.cols = rs == null ? List.of() : columns(rs.getMetaData());
        }

        /**
         * The next row, or null after the last. Values are Boolean, Byte, Short, Integer, Long, Float,
         * Double, byte[] (binary) or String (all else), and null for SQL NULL.
         */
        Object[] next() throws SQLException {
            if (rs == null || !rs.next()) {
                return null;
            }
            Object[] row = new Object[cols.size()];
            for (int i = 0; i < row.length; i++) {
                int c = i + 1;
                Object v = switch (cols.get(i).type()) {
                    case BOOLEAN_TYPE -> rs.getBoolean(c);
                    case TINYINT_TYPE -> rs.getByte(c);
                    case SMALLINT_TYPE -> rs.getShort(c);
                    case INT_TYPE -> rs.getInt(c);
                    case BIGINT_TYPE -> rs.getLong(c);
                    case FLOAT_TYPE -> rs.getFloat(c);
                    case DOUBLE_TYPE -> rs.getDouble(c);
                    case DECIMAL_TYPE -> {
                        BigDecimal d = rs.getBigDecimal(c);
                        yield d == null ? null : d.toPlainString();
                    }
                    case DATE_TYPE -> String.valueOf(rs.getDate(c));
                    case TIMESTAMP_TYPE -> String.valueOf(rs.getTimestamp(c));
                    case BINARY_TYPE -> rs.getBytes(c);
                    default -> rs.getString(c);
                };
                row[i] = rs.wasNull() ? null : v;
            }
            fetched++;
            return row;
        }

        void close() {
            if (rs != null) {
                quietly(() -> rs.getStatement().close());
            }
        }
    }

    static List<Col> columns(ResultSetMetaData m) throws SQLException {
        List<Col> cols = new ArrayList<>();
        for (int i = 1; i <= m.getColumnCount(); i++) {
            String name = m.getColumnLabel(i);
            if (!name.matches("[a-z_][a-z0-9_]*")) {
                name = "_c" + (i - 1); // an expression: Hive's name for it
            }
            int length = m.getPrecision(i);
            TTypeId type = switch (m.getColumnType(i)) {
                case Types.BOOLEAN, Types.BIT -> TTypeId.BOOLEAN_TYPE;
                case Types.TINYINT -> TTypeId.TINYINT_TYPE;
                case Types.SMALLINT -> TTypeId.SMALLINT_TYPE;
                case Types.INTEGER -> TTypeId.INT_TYPE;
                case Types.BIGINT -> TTypeId.BIGINT_TYPE;
                case Types.REAL, Types.FLOAT -> TTypeId.FLOAT_TYPE;
                case Types.DOUBLE -> TTypeId.DOUBLE_TYPE;
                case Types.DECIMAL, Types.NUMERIC -> TTypeId.DECIMAL_TYPE;
                case Types.DATE -> TTypeId.DATE_TYPE;
                case Types.TIMESTAMP -> TTypeId.TIMESTAMP_TYPE;
                case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> TTypeId.BINARY_TYPE;
                case Types.NULL -> TTypeId.NULL_TYPE;
                case Types.CHAR -> TTypeId.CHAR_TYPE;
                // varchar(n) only for a column of a table declared with a length; literals, expressions
                // and VALUES lists (H2's table "VALUES") are string
                case Types.VARCHAR -> length < MAX_STRING && !List.of("", "VALUES").contains(m.getTableName(i))
                        ? TTypeId.VARCHAR_TYPE : TTypeId.STRING_TYPE;
                default -> TTypeId.STRING_TYPE; // clob, time, timestamp with time zone, others
            };
            cols.add(new Col(name, type, length, m.getScale(i)));
        }
        return cols;
    }

    /** Hive's type name; {@code full} gives describe's form with lengths, else HiveServer1's plain name. */
    static String typeName(Col c, boolean full) {
        return switch (c.type()) {
            case NULL_TYPE -> "void";
            case VARCHAR_TYPE -> full ? "varchar(" + c.length() + ")" : "string";
            case CHAR_TYPE -> full ? "char(" + c.length() + ")" : "string";
            case DECIMAL_TYPE -> full ? "decimal(" + c.length() + "," + c.scale() + ")" : "decimal";
            default -> c.type().name().replace("_TYPE", "").toLowerCase(Locale.ROOT); // int, string, ...
        };
    }

    // ---------------------------------------------------------------- HiveServer2

    /** The TCLIService calls of one client connection. */
    static final class Hs2 implements TCLIService.Iface {
        private final Session session;
        private final Map<ByteBuffer, Result> operations = new HashMap<>();

        Hs2(Session session) {
            this.session = session;
        }

        @Override
        public TOpenSessionResp OpenSession(TOpenSessionReq req) {
            // The reply always names protocol V1 and ignores the version the client asks for,
            // while HiveServer2 answers with the lower of the client's version and its own.
            TOpenSessionResp resp = new TOpenSessionResp(ok(), TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1);
            resp.setSessionHandle(new TSessionHandle(newHandle()));
            return resp;
        }

        @Override
        public TCloseSessionResp CloseSession(TCloseSessionReq req) {
            operations.values().forEach(Result::close);
            operations.clear();
            return new TCloseSessionResp(ok());
        }

        @Override
        public TGetInfoResp GetInfo(TGetInfoReq req) {
            // Only the product name and version are answered, and any other info type gets an
            // error status, where HiveServer2 answers further types such as the server name.
            String value = switch (req.getInfoType()) {
                case CLI_DBMS_NAME -> DBMS_NAME;
                case CLI_DBMS_VER -> DBMS_VERSION;
                default -> null;
            };
            return value != null ? new TGetInfoResp(ok(), TGetInfoValue.stringValue(value))
                    : new TGetInfoResp(error("Unrecognized GetInfoType value: " + req.getInfoType()),
                            TGetInfoValue.stringValue(""));
        }

        @Override
        public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
            // The statement runs to completion before the reply, whatever runAsync asks, and the
            // request's session handle is not checked, whereas HiveServer2 rejects an unknown
            // session handle.
            try {
                Result result = session.execute(req.getStatement());
                THandleIdentifier id = newHandle();
                operations.put(ByteBuffer.wrap(id.getGuid()), result);
                TExecuteStatementResp resp = new TExecuteStatementResp(ok());
                resp.setOperationHandle(new TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, result.rs != null));
                return resp;
            } catch (SQLException e) {
                return new TExecuteStatementResp(error(e));
            }
        }

        @Override
        public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
            Result op = operations.remove(ByteBuffer.wrap(req.getOperationHandle().getOperationId().getGuid()));
            if (op == null) {
                return new TCloseOperationResp(error("Invalid OperationHandle"));
            }
            op.close();
            return new TCloseOperationResp(ok());
        }

        @Override
        public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
            Result op = operation(req.getOperationHandle());
            if (op == null) {
                return new TGetResultSetMetadataResp(error("Invalid OperationHandle"));
            }
            TTableSchema schema = new TTableSchema(new ArrayList<>());
            for (Col c : op.cols) {
                TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(c.type());
                // Only varchar and char get a qualifier. Decimal columns carry no precision or
                // scale here, unlike HiveServer2, which sends both as type qualifiers.
                if (c.type() == TTypeId.VARCHAR_TYPE || c.type() == TTypeId.CHAR_TYPE) {
                    entry.setTypeQualifiers(new TTypeQualifiers(
                            Map.of("characterMaximumLength", TTypeQualifierValue.i32Value(c.length()))));
                }
                TTypeDesc desc = new TTypeDesc(List.of(TTypeEntry.primitiveEntry(entry)));
                schema.addToColumns(new TColumnDesc(c.name(), desc, schema.getColumnsSize() + 1));
            }
            TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
            resp.setSchema(schema);
            return resp;
        }

        @Override
        public TFetchResultsResp FetchResults(TFetchResultsReq req) {
            Result op = operation(req.getOperationHandle());
            if (op == null) {
                return new TFetchResultsResp(error("Invalid OperationHandle"));
            }
            if (req.getOrientation() != TFetchOrientation.FETCH_NEXT) {
                return new TFetchResultsResp(error("The stand-in fetches only with FETCH_NEXT"));
            }
            TRowSet rows = new TRowSet(op.fetched, new ArrayList<>());
            try {
                Object[] row;
                // fetch type 1 asks for the operation log, which the stand-in does not keep
                while (req.getFetchType() == 0 && rows.getRowsSize() < req.getMaxRows() && (row = op.next()) != null) {
                    List<TColumnValue> values = new ArrayList<>();
                    for (int i = 0; i < row.length; i++) {
                        values.add(columnValue(row[i], op.cols.get(i).type()));
                    }
                    rows.addToRows(new TRow(values));
                }
            } catch (SQLException e) {
                return new TFetchResultsResp(error(e));
            }
            TFetchResultsResp resp = new TFetchResultsResp(ok());
            resp.setResults(rows);
            return resp;
        }

        /** A value in the union member of its type; for NULL the member's inner value is left unset. */
        private static TColumnValue columnValue(Object v, TTypeId type) {
            return switch (type) {
                case BOOLEAN_TYPE -> TColumnValue.boolVal(holder(new TBoolValue(), v));
                case TINYINT_TYPE -> TColumnValue.byteVal(holder(new TByteValue(), v));
                case SMALLINT_TYPE -> TColumnValue.i16Val(holder(new TI16Value(), v));
                case INT_TYPE -> TColumnValue.i32Val(holder(new TI32Value(), v));
                case BIGINT_TYPE -> TColumnValue.i64Val(holder(new TI64Value(), v));
                case FLOAT_TYPE, DOUBLE_TYPE -> TColumnValue.doubleVal(
                        holder(new TDoubleValue(), v == null ? null : ((Number) v).doubleValue()));
                default -> TColumnValue.stringVal(
                        holder(new TStringValue(), v instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : v));
            };
        }

        /** Sets the one optional field (id 1, "value") of a T...Value struct, unless v is null. */
        private static <T extends TBase<T, F>, F extends TFieldIdEnum> T holder(T holder, Object v) {
            if (v != null) {
                holder.setFieldValue(holder.fieldForId(1), v);
            }
            return holder;
        }

        private Result operation(TOperationHandle handle) {
            return operations.get(ByteBuffer.wrap(handle.getOperationId().getGuid()));
        }

        static THandleIdentifier newHandle() {
            byte[] guid = new byte[16], secret = new byte[16];
            RANDOM.nextBytes(guid);
            RANDOM.nextBytes(secret);
            return new THandleIdentifier(ByteBuffer.wrap(guid), ByteBuffer.wrap(secret));
        }

        static TStatus ok() {
            return new TStatus(TStatusCode.SUCCESS_STATUS);
        }

        static TStatus error(SQLException e) {
            TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
            status.setErrorMessage(e.getMessage());
            status.setSqlState(e.getSQLState());
            status.setErrorCode(e.getErrorCode());
            return status;
        }

        static TStatus error(String message) {
            return error(new SQLException(message, "HY000"));
        }

        /** Thrift answers it with a TApplicationException "Internal error processing (the call)". */
        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("not supported by the stand-in");
        }

        // the calls the driver does not make
        @Override public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq r) { throw unsupported(); }
        @Override public TGetCatalogsResp GetCatalogs(TGetCatalogsReq r) { throw unsupported(); }
        @Override public TGetSchemasResp GetSchemas(TGetSchemasReq r) { throw unsupported(); }
        @Override public TGetTablesResp GetTables(TGetTablesReq r) { throw unsupported(); }
        @Override public TGetTableTypesResp GetTableTypes(TGetTableTypesReq r) { throw unsupported(); }
        @Override public TGetColumnsResp GetColumns(TGetColumnsReq r) { throw unsupported(); }
        @Override public TGetFunctionsResp GetFunctions(TGetFunctionsReq r) { throw unsupported(); }
        @Override public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq r) { throw unsupported(); }
        @Override public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq r) { throw unsupported(); }
        /**
         * This call is not served, since statements have already finished when ExecuteStatement
         * replies; HiveServer2 answers it with the operation's state.
         */
        @Override public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq r) { throw unsupported(); }
        @Override public TCancelOperationResp CancelOperation(TCancelOperationReq r) { throw unsupported(); }
        @Override public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq r) { throw unsupported(); }
        @Override public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq r) { throw unsupported(); }
        @Override public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq r) { throw unsupported(); }
        @Override public TGetQueryIdResp GetQueryId(TGetQueryIdReq r) { throw unsupported(); }
        @Override public TSetClientInfoResp SetClientInfo(TSetClientInfoReq r) { throw unsupported(); }
        @Override public TUploadDataResp UploadData(TUploadDataReq r) { throw unsupported(); }
        @Override public TDownloadDataResp DownloadData(TDownloadDataReq r) { throw unsupported(); }
    }

    // ---------------------------------------------------------------- HiveServer1

    /** The old ThriftHive calls of one client connection, read and written field by field. */
    static final class Hs1 {
        private final Session session;
        private final TProtocol p;
        private Result current = new Result(null);

        Hs1(Session session, TProtocol p) throws SQLException {
            this.session = session;
            this.p = p;
        }

        void run() throws Exception {
            while (true) {
                TMessage call = p.readMessageBegin();
                if (call.type != TMessageType.CALL) {
                    throw new TException("not a call");
                }
                Map<Short, Object> args = new HashMap<>();
                p.readStructBegin();
                for (TField f = p.readFieldBegin(); f.type != TType.STOP; f = p.readFieldBegin()) {
                    switch (f.type) {
                        case TType.STRING -> args.put(f.id, p.readString());
                        case TType.I32 -> args.put(f.id, p.readI32());
                        default -> TProtocolUtil.skip(p, f.type);
                    }
                    p.readFieldEnd();
                }
                p.readStructEnd();
                p.readMessageEnd();
                switch (call.name) {
                    case "execute" -> execute(call, (String) args.getOrDefault((short) 1, ""));
                    case "fetchN" -> fetch(call, (Integer) args.getOrDefault((short) 1, 0));
                    case "getSchema" -> schema(call);
                    case "clean" -> {
                        current.close();
                        current = new Result(null);
                        reply(call, null);
                    }
                    default -> {
                        p.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
                        new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                                "Invalid method name: '" + call.name + "'").write(p);
                        p.writeMessageEnd();
                        p.getTransport().flush();
                    }
                }
            }
        }

        /** execute(1: query); on failure the result's field 1 = HiveServerException{message, errorCode, SQLState}. */
        private void execute(TMessage call, String query) throws Exception {
            current.close();
            current = new Result(null);
            try {
                current = session.execute(query);
                reply(call, null);
            } catch (SQLException e) {
                reply(call, () -> {
                    p.writeFieldBegin(new TField("ex", TType.STRUCT, (short) 1));
                    p.writeStructBegin(new TStruct("HiveServerException"));
                    writeString("message", 1, String.valueOf(e.getMessage()));
                    p.writeFieldBegin(new TField("errorCode", TType.I32, (short) 2));
                    p.writeI32(e.getErrorCode());
                    p.writeFieldEnd();
                    writeString("SQLState", 3, String.valueOf(e.getSQLState()));
                    p.writeFieldStop();
                    p.writeStructEnd();
                    p.writeFieldEnd();
                });
            }
        }

        /** fetchN: field 0 = list of rows, each the tab-joined column values ("NULL", raw bytes for binary). */
        private void fetch(TMessage call, int max) throws Exception {
            List<byte[]> rows = new ArrayList<>();
            Object[] row;
            while (rows.size() < max && (row = current.next()) != null) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) {
                        line.write('\t');
                    }
                    line.writeBytes(row[i] instanceof byte[] b ? b
                            : String.valueOf(row[i] == null ? "NULL" : row[i]).getBytes(StandardCharsets.UTF_8));
                }
                rows.add(line.toByteArray());
            }
            reply(call, () -> {
                p.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
                p.writeListBegin(new TList(TType.STRING, rows.size()));
                for (byte[] line : rows) {
                    p.writeBinary(ByteBuffer.wrap(line));
                }
                p.writeListEnd();
                p.writeFieldEnd();
            });
        }

        /** getSchema: field 0 = Schema{1: list<FieldSchema{1: name, 2: type}>}. */
        private void schema(TMessage call) throws Exception {
            reply(call, () -> {
                p.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
                p.writeStructBegin(new TStruct("Schema"));
                p.writeFieldBegin(new TField("fieldSchemas", TType.LIST, (short) 1));
                p.writeListBegin(new TList(TType.STRUCT, current.cols.size()));
                for (Col c : current.cols) {
                    p.writeStructBegin(new TStruct("FieldSchema"));
                    writeString("name", 1, c.name());
                    writeString("type", 2, typeName(c, false));
                    p.writeFieldStop();
                    p.writeStructEnd();
                }
                p.writeListEnd();
                p.writeFieldEnd();
                p.writeFieldStop();
                p.writeStructEnd();
                p.writeFieldEnd();
            });
        }

        /** A REPLY message: the result struct with the given fields (none for a void success). */
        private void reply(TMessage call, Action fields) throws Exception {
            p.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            p.writeStructBegin(new TStruct(call.name + "_result"));
            if (fields != null) {
                fields.run();
            }
            p.writeFieldStop();
            p.writeStructEnd();
            p.writeMessageEnd();
            p.getTransport().flush();
        }

        private void writeString(String name, int id, String value) throws TException {
            p.writeFieldBegin(new TField(name, TType.STRING, (short) id));
            p.writeString(value);
            p.writeFieldEnd();
        }
    }

    // ---------------------------------------------------------------- small helpers

    private interface Action {
        void run() throws Exception;
    }

    private static void quietly(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            // closing anyway
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, "hive-standin-" + name);
        t.setDaemon(true);
        t.start();
    }
}
