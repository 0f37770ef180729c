/*
 * Command-line entry point for database maintenance, where each database is named by a descriptor
 * string. main chooses the operation from the first argument and checks the argument count. Each
 * operation then gets a DatabaseAdmin from DatabaseAdminFactory, opens it, does its work and
 * closes it. Copy reads the objects of each named schema class from one database and saves them
 * one at a time into the other.
 */
package com.velnovio;

import __.DatabaseAdminFactory;
import __.DatabaseInfo;
import __.Database;
import __.ObjectList;
import __.ObjectQuery;

public class Utils 
{
	public static void main(String args[]) throws Exception
	{
		// This is set before any admin is created, so every factory call in this run sees it.
		DatabaseAdminFactory.verbose = true;
		
		// printUsageAndExit never returns, so after a usage error none of the dispatch below runs.
		if (args.length == 0 || args[0].equals("-h"))
			printUsageAndExit();
		
		String cmd = args[0];
		if (cmd.equals("check"))
		{
			if (args.length!=2)
				printUsageAndExit();
			String descr = args[1];
			check(descr);
			
		}
		else if (cmd.equals("copy"))
		{
			if (args.length<3)
				printUsageAndExit();
			String descr1 = args[1];
			String descr2 = args[2];
			// Every argument after the two descriptors is a schema class name; with exactly three
			// arguments the list is empty and both databases are only opened and closed.
			String[] schemaClasses = new String[args.length-3];
			System.arraycopy(args, 3, schemaClasses, 0, schemaClasses.length);
			copy(descr1, descr2, schemaClasses);
		}
		else if (cmd.equals("truncate"))
		{
			if (args.length<2)
				printUsageAndExit();
			String descr = args[1];
			String[] schemaClasses = new String[args.length-2];
			System.arraycopy(args, 2, schemaClasses, 0, schemaClasses.length);
			truncate(descr, schemaClasses);
		}
		else if (cmd.equals("shrink"))
		{
			if (args.length!=2)
				printUsageAndExit();
			String descr = args[1];
			shrink(descr);
			
		}
		else
			printUsageAndExit();
	}
	
	private static void printUsageAndExit()
	{
		System.out.println(
				"Usages:\n"+
				"    Utils check <database>\n"+
				"    Utils copy <src database> <dest database> <schema 1> <schema 2>...<schema N>\n"+
				"    Utils truncate <database> <schema 1> <schema 2>...<schema N>\n"+
				"    Utils shrink <database>"
				);
				
		// Usage errors end the JVM with status -1, which callers see as a non-zero exit code.
		System.exit(-1);		
	}
	

	
	private static void check(String descr) throws Exception
	{
		DatabaseAdmin admin = DatabaseAdminFactory.getDatabaseAdmin(descr);
		
		admin.open();
		DatabaseInfo info = admin.getInfo();
		System.out.println(info);
		admin.close();		
	}
	
	private static void copy(String descr1, String descr2, String schemaClasses[]) throws Exception
	{
		DatabaseAdmin admin1 = DatabaseAdminFactory.getDatabaseAdmin(descr1);
		DatabaseAdmin admin2 = DatabaseAdminFactory.getDatabaseAdmin(descr2);
		
		admin1.open();
		// Both databases stay open for the whole copy, and schemas are copied in command-line
		// order.
		admin2.open();
		
		for (int i=0; i<schemaClasses.length; i++)
		{
			String schemaClass = schemaClasses[i];
			copySchema(admin1, admin2, schemaClass);
		}		
		
		admin1.close();
		admin2.close();		
	}
	
	private static void copySchema(Database src, Database dst, String schemaClass) throws Exception
	{
		// The query names only the schema class, with a null second argument; each object in the
		// returned list is saved into dst in list order.
		ObjectList sl = src.select(new ObjectQuery(schemaClass, null));
		for (int i=0; i<sl.getObjectCount(); i++)
		{
			BusinessObject obj = sl.getObject(i);
			dst.save(obj);
		}
	}
	
	
	private static void truncate(String descr, String schemaClasses[]) throws Exception
	{
		DatabaseAdmin database = DatabaseAdminFactory.getDatabaseAdmin(descr);
		
		database.open();
		for (int i=0; i<schemaClasses.length; i++)
			database.truncate(new ObjectQuery(schemaClasses[i], null));		
		database.close();
	}
	
	private static void shrink(String descr) throws Exception
	{
		DatabaseAdmin database = DatabaseAdminFactory.getDatabaseAdmin(descr);
		
		database.open();
		database.shrink();		
		database.close();		
	}
}
