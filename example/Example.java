/*
 * Runs the driver end to end through standard JDBC only: one Statement serves the DDL and the
 * final query, and one PreparedStatement is rebound and executed once for each row.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects to HiveServer2 at localhost:10000, creates a table, inserts two rows and prints them.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = "jdbc:optim:hive://localhost:10000;WireProtocolVersion=HiveServer2;DatabaseName=default";
		try (Connection connection = DriverManager.getConnection(url, "hive", "hive")) {
			Statement statement = connection.createStatement();
			// Dropping the table first lets the program run again; without it the create fails on
			// a second run.
			statement.execute("drop table if exists example");
			statement.execute("create table example (id int, name string)");
			PreparedStatement insert = connection.prepareStatement("insert into example values (?, ?)");
			String[] names = {"first", "second"};
			for (int i = 0; i < names.length; i++) {
				// Ids start at 1, so the query prints "1 first" then "2 second".
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				insert.executeUpdate();
			}
			ResultSet rows = statement.executeQuery("select id, name from example order by id");
			while (rows.next())
				System.out.println(rows.getInt("id") + " " + rows.getString("name"));
		}
	}
}
