/*
 * The Hadapt mode of the stand-in server, for testing the driver; not a Hadapt server.
 *
 * It answers the requests of the driver's HiveProtocolSession (hive.hdpt) as they are written
 * there: SASL PLAIN, then framed strict-binary Thrift calls. OpenSession and CloseOperation are
 * TCLIService's own; ExecuteStatement and ReleaseOperation have the layouts below.
 * Statements run through HiveStandIn.Session, so in the stand-in's H2 database.
 */
package standin;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.*;

import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.*;
import org.apache.thrift.protocol.*;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;
import standin.HiveStandIn.Hs2;
import standin.HiveStandIn.Result;

final class HadaptStandIn {
    /** Serves one client of the Hadapt port: SASL PLAIN, then framed Thrift calls until it leaves. */
    static void serve(Socket s, HiveStandIn.Session session) throws Exception {
        if (!HiveStandIn.sasl(s)) return;
        TProtocol p = new TBinaryProtocol(new TFramedTransport(new TSocket(s)), true, true);
        Map<ByteBuffer, Result> operations = new HashMap<>(); // this client's, by guid; closed when it leaves
        TSessionHandle opened = null;
        try {
            while (true) {
                TMessage call = p.readMessageBegin();
                switch (call.name) {
                    case "OpenSession" -> { // standard; V1, no configuration
                        new TCLIService.OpenSession_args().read(p);
                        p.readMessageEnd();
                        opened = new TSessionHandle(Hs2.newHandle());
                        TOpenSessionResp resp = new TOpenSessionResp(Hs2.ok(), TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1);
                        resp.setSessionHandle(opened);
                        reply(p, call, TMessageType.REPLY, new TCLIService.OpenSession_result(resp)::write);
                    }
                    case "CloseOperation" -> { // standard; closes the operation's result
                        TCLIService.CloseOperation_args args = new TCLIService.CloseOperation_args();
                        args.read(p);
                        p.readMessageEnd();
                        Result r = operations.remove(guid(args.getReq().getOperationHandle()));
                        if (r != null) r.close();
                        TCloseOperationResp resp = new TCloseOperationResp(r != null ? Hs2.ok() : Hs2.error("Invalid OperationHandle"));
                        reply(p, call, TMessageType.REPLY, new TCLIService.CloseOperation_result(resp)::write);
                    }
                    case "ExecuteStatement" -> {
                        // {1: {1: session handle, 2: statement}} -> {0: {1: operation handle, 2: status}}.
                        // A failed statement gets a handle too (openSession reads it before the status),
                        // kept as an operation without result, so the driver's later CloseOperation succeeds.
                        Request q = request(p);
                        TStatus status = check(q, opened, null);
                        Result r = new Result(null);
                        if (null == status) {
                            try {
                                r = session.execute(q.statement);
                                status = Hs2.ok();
                            } catch (SQLException e) {
                                status = Hs2.error(e);
                            }
                        }
                        THandleIdentifier id = Hs2.newHandle();
                        operations.put(ByteBuffer.wrap(id.getGuid()), r);
                        answer(p, call, new TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, r.rs != null), status);
                    }
                    case "ReleaseOperation" -> {
                        // {1: {1: session handle, 2: operation handle, 3: map<string,string>}} ->
                        // {0: {1: status, 2: bool the operation has a result set, 3: its state ("FINISHED",
                        // or "UNKNOWN" for a handle not known), 4: bool it has finished}}. Statements run at
                        // once in ExecuteStatement, so this only reports; the map is read and ignored.
                        Request q = request(p);
                        TStatus status = check(q, opened, operations);
                        Result r = null == status ? operations.get(guid(q.operation)) : null;
                        answer(p, call, null == r ? status : Hs2.ok(), null != r && null != r.rs,
                                null == r ? "UNKNOWN" : "FINISHED", null != r);
                    }
                    default -> {
                        TProtocolUtil.skip(p, TType.STRUCT);
                        p.readMessageEnd();
                        reply(p, call, TMessageType.EXCEPTION, new TApplicationException(
                                TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + call.name + "'")::write);
                    }
                }
            }
        } catch (TTransportException e) {
            // the client left
        } finally {
            for (Result r : operations.values()) r.close();
        }
    }

    /** The fields of an ExecuteStatement or ReleaseOperation request; absent ones are null. */
    private static final class Request { TSessionHandle session; String statement; TOperationHandle operation; }

    /** Reads the arguments {1: {1: session handle, 2: statement or operation handle, ...}}. */
    private static Request request(TProtocol p) throws TException {
        Request q = new Request();
        p.readStructBegin();
        for (TField f = p.readFieldBegin(); f.type != TType.STOP; f = p.readFieldBegin()) {
            if (f.id == 1 && f.type == TType.STRUCT) {
                p.readStructBegin();
                for (TField g = p.readFieldBegin(); g.type != TType.STOP; g = p.readFieldBegin()) {
                    if (g.id == 1 && g.type == TType.STRUCT) {
                        (q.session = new TSessionHandle()).read(p);
                    } else if (g.id == 2 && g.type == TType.STRING) {
                        q.statement = p.readString();
                    } else if (g.id == 2 && g.type == TType.STRUCT) {
                        (q.operation = new TOperationHandle()).read(p);
                    } else {
                        TProtocolUtil.skip(p, g.type);
                    }
                    p.readFieldEnd();
                }
                p.readStructEnd();
            } else {
                TProtocolUtil.skip(p, f.type);
            }
            p.readFieldEnd();
        }
        p.readStructEnd();
        p.readMessageEnd();
        return q;
    }

    /**
     * Null if the request is in order: this connection's session, and the statement or, where
     * operations (the client's) are given, one of them.
     */
    private static TStatus check(Request q, TSessionHandle opened, Map<ByteBuffer, Result> operations) {
        if (null == opened || !opened.equals(q.session)) {
            return Hs2.error("Invalid SessionHandle");
        }
        if (null != operations) {
            return null != q.operation && operations.containsKey(guid(q.operation)) ? null : Hs2.error("Invalid OperationHandle");
        }
        return null != q.statement ? null : Hs2.error("No statement given");
    }

    private static ByteBuffer guid(TOperationHandle handle) {
        return ByteBuffer.wrap(handle.getOperationId().getGuid());
    }

    private interface Body { void write(TProtocol p) throws TException; }

    /** A message of the call's name and seqid with the given body, in one frame. */
    private static void reply(TProtocol p, TMessage call, byte type, Body body) throws TException {
        p.writeMessageBegin(new TMessage(call.name, type, call.seqid));
        body.write(p);
        p.writeMessageEnd();
        p.getTransport().flush();
    }

    /** A REPLY whose result's field 0 is a struct of the given fields, numbered from 1: structs, booleans, strings. */
    private static void answer(TProtocol p, TMessage call, Object... fields) throws TException {
        reply(p, call, TMessageType.REPLY, out -> {
            out.writeStructBegin(new TStruct(call.name + "_result"));
            out.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
            out.writeStructBegin(new TStruct(call.name + "Resp"));
            for (short id = 1; id <= fields.length; id++) {
                Object v = fields[id - 1];
                out.writeFieldBegin(new TField("", v instanceof TBase ? TType.STRUCT : v instanceof Boolean ? TType.BOOL : TType.STRING, id));
                if (v instanceof TBase<?, ?> b) {
                    b.write(out);
                } else if (v instanceof Boolean b) {
                    out.writeBool(b);
                } else {
                    out.writeString((String) v);
                }
                out.writeFieldEnd();
            }
            out.writeFieldStop();
            out.writeStructEnd();
            out.writeFieldEnd();
            out.writeFieldStop();
            out.writeStructEnd();
        });
    }
}
