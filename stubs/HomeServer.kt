// Stand-in for the home-automation server, which commands the house's devices and is not rebuilt
// here. It answers the app's GraphQL calls on POST /graphql, for the schema of
// src/main/graphql/schema.json, from the power devices and sceneries of stubs/devices.json, and
// keeps their state in memory: togglePower flips a device, callScenery records the call.
// Run it with the README's command, or start it in-process as the tests do.
package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpServer
import graphql.GraphQL
import graphql.GraphqlErrorException
import graphql.introspection.IntrospectionResultToSchema
import graphql.schema.DataFetcher
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class HomeServer(port: Int) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val data = gson.fromJson(File("stubs/devices.json").readText(), Map::class.java)

    @Suppress("UNCHECKED_CAST")
    val powers = data["powers"] as MutableList<MutableMap<String, Any?>>
    @Suppress("UNCHECKED_CAST")
    val sceneries = data["sceneries"] as MutableList<Map<String, Any?>>
    val calledSceneries = CopyOnWriteArrayList<String>()

    private val graphQL = GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(
            SchemaParser().buildRegistry(IntrospectionResultToSchema().createSchemaDefinition(
                    gson.fromJson(File("src/main/graphql/schema.json").readText(), Map::class.java)
                            as Map<String, Any>)),
            RuntimeWiring.newRuntimeWiring()
                    .type("Query") { it.dataFetcher("powers") { powers }.dataFetcher("sceneries") { sceneries } }
                    .type("Mutation") {
                        it.dataFetcher("togglePower", DataFetcher { env ->
                            synchronized(this) {
                                val power = find(powers, env.getArgument("id"))
                                power["isOn"] = power["isOn"] != true
                                power
                            }
                        }).dataFetcher("callScenery", DataFetcher { env ->
                            val scenery = find(sceneries, env.getArgument("id"))
                            calledSceneries.add(scenery["id"] as String)
                            scenery
                        })
                    }
                    .build())).build()

    val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/graphql") { exchange ->
            val request = gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java)
            @Suppress("UNCHECKED_CAST")
            val result = graphQL.execute { input ->
                input.query(request["query"] as String)
                        .operationName(request["operationName"] as String?)
                        .variables(request["variables"] as Map<String, Any>? ?: emptyMap())
            }
            println("${request["operationName"]} ${request["variables"]}: ${result.errors.ifEmpty { "ok" }}")
            val body = gson.toJson(result.toSpecification()).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun <T : Map<String, Any?>> find(list: List<T>, id: String?): T =
            list.firstOrNull { it["id"] == id }
                    ?: throw GraphqlErrorException.newErrorException().message("Unknown id $id").build()

    @Synchronized
    fun isOn(id: String) = find(powers, id)["isOn"] == true
}

fun main(args: Array<String>) {
    val server = HomeServer(args.firstOrNull()?.toInt() ?: 8080).server
    println("Stand-in server on http://localhost:${server.address.port}")
}
