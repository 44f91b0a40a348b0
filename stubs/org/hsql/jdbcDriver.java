// Stand-in for HypersonicSQL's JDBC driver, which no registry serves.
// It accepts jdbc:HypersonicSQL:NAME and hands each connection on to HSQLDB,
// in memory, as jdbc:hsqldb:mem:NAME. The first time NAME is opened in a JVM,
// each non-empty line of NAME.script in the working directory is run as one
// SQL statement, as HypersonicSQL loaded its script files.
package org.hsql;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class jdbcDriver implements Driver
{
	private static final String URL_PREFIX = "jdbc:HypersonicSQL:";
	private static Set m_setOpened = new HashSet();

	static
	{
		try
		{
			DriverManager.registerDriver( new jdbcDriver() );
		}
		catch ( SQLException ex )
		{
			throw new ExceptionInInitializerError( ex );
		}
	}

	public boolean acceptsURL( String szUrl )
	{
		return szUrl != null && szUrl.startsWith( URL_PREFIX );
	}

	public Connection connect( String szUrl, Properties info ) throws SQLException
	{
		if ( !acceptsURL( szUrl ) )
			return null;

		String szName = szUrl.substring( URL_PREFIX.length() );
		Connection conn = DriverManager.getConnection( "jdbc:hsqldb:mem:" + szName + ";default_schema=true", info );

		synchronized ( m_setOpened )
		{
			Path pathScript = Paths.get( szName + ".script" );
			if ( m_setOpened.add( szName ) && Files.exists( pathScript ) )
			{
				try ( Statement st = conn.createStatement() )
				{
					for ( String szLine : Files.readAllLines( pathScript, StandardCharsets.UTF_8 ) )
					{
						if ( !szLine.trim().isEmpty() )
							st.execute( szLine );
					}
				}
				catch ( java.io.IOException ex )
				{
					throw new SQLException( "Cannot read " + pathScript, ex );
				}
			}
		}
		return conn;
	}

	public DriverPropertyInfo[] getPropertyInfo( String szUrl, Properties info )
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 4;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger()
	{
		return Logger.getLogger( "org.hsql" );
	}

}
