/*
 * Stand-in for the company server (https://{subdomain}.api.servidor.example), which can't be had
 * here. A small HTTP server on 127.0.0.1 that keeps each company's data in memory, seeded from
 * stubs/servidor/dados.json, and answers the routes the app calls. On start it sets
 * legilimens.protocolo to http and points the JVM's http.proxyHost/http.proxyPort at itself, so it
 * gets every *.api.servidor.example request; the Host header's subdomain picks the company.
 */
package com.meldavo.legilimens.servidor

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors

class UsuarioDados(
    var id: Int = 0,
    var name: String = "",
    var email: String = "",
    var password: String = "",
    var token: String? = null,
    var convite: String? = null,
    var cadastroIncompleto: Boolean = false,
    var telefone: String? = null,
    var perfil: JsonObject? = null,
    var pessoa: JsonObject? = null,
    var tokensFcm: MutableList<String> = mutableListOf()
) {
    val interno get() = perfil?.get("tipoPerfil")?.asString == "interno"
}

class FollowUpDados(
    var id: Int = 0,
    var descricao: String? = null,
    var createdAt: String? = null,
    var user: Int? = null,
    var nomeAnexo: String? = null,
    var arquivo: String? = null,
    var tipo: String? = null,
    var conteudo: String? = null
)

class AlteracaoDados(
    var id: Int = 0,
    var campoAlteracao: String = "",
    var valorAnterior: String? = null,
    var valorNovo: String? = null,
    var createdAt: String? = null,
    var usuario: Int? = null
)

class TicketDados(
    var id: Int = 0,
    var codigo: Int = 0,
    var titulo: String? = null,
    var corpo: String? = null,
    var urgencia: String? = null,
    var vencimento: String? = null,
    var status: String? = null,
    var createdAt: String? = null,
    var requerente: Int? = null,
    var atribuido: Int? = null,
    var followUps: MutableList<FollowUpDados> = mutableListOf(),
    var historicosAlteracao: MutableList<AlteracaoDados> = mutableListOf()
)

/** Bytes of one stored file, with the signature its presigned URLs carry. */
class Arquivo(val assinatura: String, var bytes: ByteArray? = null, var tipo: String? = null)

class Empresa(
    var usuarios: MutableList<UsuarioDados> = mutableListOf(),
    var tickets: MutableList<TicketDados> = mutableListOf()
) {
    @Transient
    val arquivos = mutableMapOf<String, Arquivo>()
}

private class Resposta(val status: Int, val corpo: ByteArray, val tipo: String = "application/json; charset=utf-8") {
    constructor(status: Int, json: JsonElement) : this(status, json.toString().toByteArray())
}

class ServidorFalso(arquivoDados: File = File("stubs/servidor/dados.json")) {

    private val dominio = ".api.servidor.example"
    private val gson = Gson()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val empresas: Map<String, Empresa> = gson.fromJson<Map<String, Empresa>>(
        arquivoDados.readText(), object : TypeToken<Map<String, Empresa>>() {}.type
    )

    val porta: Int get() = servidor.address.port

    /** Every request received, as "METHOD /path?query body", in arrival order. */
    val pedidos: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        // Seeded attachments move into the file store, each with its own signature
        empresas.values.forEach { empresa ->
            empresa.tickets.flatMap { it.followUps }.filter { it.arquivo != null }.forEach {
                empresa.arquivos[it.arquivo!!] = Arquivo(UUID.randomUUID().toString(), it.conteudo?.toByteArray(), it.tipo)
                it.conteudo = null
                it.tipo = null
            }
        }
        servidor.executor = Executors.newCachedThreadPool()
        servidor.createContext("/") { troca ->
            val resposta = try {
                atender(troca)
            } catch (e: Exception) {
                Resposta(500, erro(e.toString()))
            }
            troca.responseHeaders.set("Content-Type", resposta.tipo)
            troca.sendResponseHeaders(resposta.status, if (resposta.corpo.isEmpty()) -1 else resposta.corpo.size.toLong())
            if (resposta.corpo.isNotEmpty()) troca.responseBody.use { it.write(resposta.corpo) }
            troca.close()
        }
    }

    /** Starts the server and points the app at it: http, through this JVM's proxy. */
    fun iniciar(): ServidorFalso = apply {
        servidor.start()
        System.setProperty("legilimens.protocolo", "http")
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", porta.toString())
    }

    fun parar() = servidor.stop(0)

    private fun atender(troca: HttpExchange): Resposta {
        val host = (troca.requestHeaders.getFirst("Host") ?: "").substringBefore(":")
        val empresa = if (host.endsWith(dominio)) empresas[host.removeSuffix(dominio)] else null
        val corpo = troca.requestBody.readBytes()
        pedidos.add("${troca.requestMethod} ${troca.requestURI.rawPath}${troca.requestURI.rawQuery?.let { "?$it" } ?: ""} ${String(corpo)}")
        if (empresa == null) return Resposta(404, erro("Unknown company"))

        val caminho = troca.requestURI.path
        val consulta = parametros(troca.requestURI.rawQuery)
        val metodo = troca.requestMethod
        val bearer = troca.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

        synchronized(empresa) {
            if (caminho.startsWith("/arquivos/"))
                return arquivo(empresa, metodo, caminho.removePrefix("/arquivos/"), consulta, corpo, troca.requestHeaders.getFirst("Content-Type"))
            if (metodo == "POST" && caminho == "/auth/login") return login(empresa, json(corpo))
            if (metodo == "POST" && caminho == "/auth/signup") return signup(empresa, bearer, json(corpo))

            val usuario = empresa.usuarios.find { it.token != null && it.token == bearer && !it.cadastroIncompleto }
                ?: return Resposta(401, erro("Invalid token"))
            val raiz = "http://$host"
            val idTicket = Regex("/tickets/(\\d+)").matchEntire(caminho)?.groupValues?.get(1)?.toInt()

            return when {
                metodo == "GET" && caminho == "/api/my_info" -> Resposta(200, usuarioJson(usuario))
                metodo == "POST" && caminho == "/api/tokens_fcm" -> guardarTokenFcm(usuario, json(corpo))
                metodo == "GET" && caminho == "/tickets" -> listarTickets(empresa, usuario, consulta, raiz)
                metodo == "POST" && caminho == "/tickets" -> criarTicket(empresa, usuario, json(corpo), raiz)
                idTicket != null -> {
                    val ticket = ticketVisivel(empresa, usuario, idTicket) ?: return Resposta(404, erro("Ticket not found"))
                    when (metodo) {
                        "GET" -> Resposta(200, ticketJson(empresa, ticket, raiz))
                        "PUT" -> atualizarTicket(empresa, usuario, ticket, json(corpo), raiz)
                        else -> Resposta(405, erro("Method not allowed"))
                    }
                }
                metodo == "GET" && caminho == "/users" -> listarUsuarios(empresa, consulta)
                metodo == "GET" && caminho == "/anexos_follow_up" -> urlDeUpload(empresa, usuario, consulta, raiz)
                metodo == "POST" && caminho == "/follow_ups" -> criarFollowUp(empresa, usuario, json(corpo), raiz)
                else -> Resposta(404, erro("No route for $metodo $caminho"))
            }
        }
    }

    // ----------------------- Autenticação

    private fun login(empresa: Empresa, corpo: JsonObject): Resposta {
        val usuario = empresa.usuarios.find { it.email.equals(corpo.texto("email"), ignoreCase = true) }
        return when {
            usuario == null || usuario.password != corpo.texto("password") ->
                Resposta(401, erro("Invalid email or password"))
            usuario.convite != null -> Resposta(200, autenticacao(usuario, 0, usuario.convite))
            usuario.cadastroIncompleto -> Resposta(401, erro("Unfinished registration"))
            else -> Resposta(200, autenticacao(usuario, usuario.id, usuario.token))
        }
    }

    private fun autenticacao(usuario: UsuarioDados, id: Int, token: String?) = JsonObject().apply {
        addProperty("id", id)
        addProperty("name", usuario.name)
        addProperty("email", usuario.email)
        addProperty("authToken", token)
    }

    private fun signup(empresa: Empresa, bearer: String?, corpo: JsonObject): Resposta {
        val usuario = empresa.usuarios.find { it.convite != null && it.convite == bearer }
            ?: return Resposta(401, erro("Invalid sign-up token"))
        val campos = listOf("name", "email", "telefone", "password").associateWith { corpo.texto(it) }
        if (campos.values.any { it.isNullOrBlank() }) return Resposta(400, erro("Missing fields"))
        usuario.name = campos["name"]!!
        usuario.email = campos["email"]!!
        usuario.telefone = campos["telefone"]
        usuario.password = campos["password"]!!
        usuario.convite = null
        usuario.token = UUID.randomUUID().toString()
        // The registration stays unfinished until the e-mail is confirmed
        usuario.cadastroIncompleto = true
        return Resposta(200, JsonObject())
    }

    private fun guardarTokenFcm(usuario: UsuarioDados, corpo: JsonObject): Resposta {
        val token = corpo.texto("token")
        if (token.isNullOrBlank()) return Resposta(400, erro("Missing token"))
        if (token !in usuario.tokensFcm) usuario.tokensFcm.add(token)
        return Resposta(200, JsonObject())
    }

    // ----------------------- Tickets

    private fun ticketVisivel(empresa: Empresa, usuario: UsuarioDados, id: Int) =
        empresa.tickets.find { it.id == id && (usuario.interno || it.requerente == usuario.id) }

    private fun listarTickets(empresa: Empresa, usuario: UsuarioDados, consulta: Map<String, String>, raiz: String): Resposta {
        var condicao: (TicketDados) -> Boolean = { true }
        var i = 1
        while (consulta.containsKey("nomeCampo$i")) {
            val campo = consulta["nomeCampo$i"]
            val valor = consulta["valor$i"] ?: ""
            val comparacao: (TicketDados) -> Boolean = when (consulta["opComparacao$i"]) {
                "=" -> { t -> valorDoCampo(t, campo) == valor }
                "!=" -> { t -> valorDoCampo(t, campo) != valor }
                "like" -> { t -> valorDoCampo(t, campo)?.contains(valor, ignoreCase = true) == true }
                else -> return Resposta(400, erro("Unknown comparison"))
            }
            val anterior = condicao
            condicao = if (consulta["opLogico$i"] == "or") { t -> anterior(t) || comparacao(t) }
            else { t -> anterior(t) && comparacao(t) }
            i++
        }
        val tickets = empresa.tickets
            .filter { (usuario.interno || it.requerente == usuario.id) && condicao(it) }
            .sortedWith(compareByDescending<TicketDados> { it.createdAt }.thenByDescending { it.id })
        return Resposta(200, JsonArray().apply { paginar(tickets, consulta).forEach { add(ticketJson(empresa, it, raiz)) } })
    }

    private fun valorDoCampo(ticket: TicketDados, campo: String?) = when (campo) {
        "status" -> ticket.status
        "titulo" -> ticket.titulo
        "corpo" -> ticket.corpo
        "urgencia" -> ticket.urgencia
        else -> null
    }

    private fun criarTicket(empresa: Empresa, usuario: UsuarioDados, corpo: JsonObject, raiz: String): Resposta {
        val ticket = TicketDados(
            id = (empresa.tickets.maxOfOrNull { it.id } ?: 0) + 1,
            codigo = (empresa.tickets.maxOfOrNull { it.codigo } ?: 100) + 1,
            titulo = corpo.texto("titulo"),
            corpo = corpo.texto("corpo"),
            urgencia = corpo.texto("urgencia"),
            vencimento = corpo.texto("vencimento"),
            status = "novo",
            createdAt = agora(),
            requerente = usuario.id,
            atribuido = if (usuario.interno) idDoUsuario(empresa, corpo) else null
        )
        empresa.tickets.add(ticket)
        return Resposta(200, ticketJson(empresa, ticket, raiz))
    }

    private fun atualizarTicket(empresa: Empresa, usuario: UsuarioDados, ticket: TicketDados, corpo: JsonObject, raiz: String): Resposta {
        val quando = agora()
        fun alterar(campo: String, anterior: String?, novo: String?): Boolean {
            if ((anterior ?: "") == (novo ?: "")) return false
            val id = (empresa.tickets.flatMap { it.historicosAlteracao }.maxOfOrNull { it.id } ?: 0) + 1
            ticket.historicosAlteracao.add(AlteracaoDados(id, campo, anterior, novo, quando, usuario.id))
            return true
        }
        if (corpo.has("titulo") && alterar("TITULO", ticket.titulo, corpo.texto("titulo"))) ticket.titulo = corpo.texto("titulo")
        if (corpo.has("corpo") && alterar("CORPO", ticket.corpo, corpo.texto("corpo"))) ticket.corpo = corpo.texto("corpo")
        if (corpo.has("urgencia") && alterar("URGENCIA", ticket.urgencia, corpo.texto("urgencia"))) ticket.urgencia = corpo.texto("urgencia")
        if (corpo.has("vencimento") && alterar("VENCIMENTO", ticket.vencimento, corpo.texto("vencimento"))) ticket.vencimento = corpo.texto("vencimento")
        // Only the support team changes status and assignee
        if (usuario.interno) {
            if (corpo.has("status") && alterar("STATUS", ticket.status, corpo.texto("status"))) ticket.status = corpo.texto("status")
            if (corpo.has("usuarioAtribuido")) {
                val novo = idDoUsuario(empresa, corpo)
                if (alterar("USUARIO_ATRIBUIDO", nomeDoUsuario(empresa, ticket.atribuido), nomeDoUsuario(empresa, novo))) ticket.atribuido = novo
            }
        }
        return Resposta(200, ticketJson(empresa, ticket, raiz))
    }

    private fun idDoUsuario(empresa: Empresa, corpo: JsonObject): Int? {
        val id = corpo.objeto("usuarioAtribuido")?.get("id")?.takeUnless { it.isJsonNull }?.asInt
        return empresa.usuarios.find { it.id == id && it.interno }?.id
    }

    private fun nomeDoUsuario(empresa: Empresa, id: Int?) = empresa.usuarios.find { it.id == id }?.name

    private fun listarUsuarios(empresa: Empresa, consulta: Map<String, String>): Resposta {
        val usuarios = empresa.usuarios.filter {
            it.token != null && (consulta["perfilInternoEqual"] != "true" || it.interno)
        }
        return Resposta(200, JsonArray().apply { paginar(usuarios, consulta).forEach { add(usuarioJson(it)) } })
    }

    private fun <T> paginar(lista: List<T>, consulta: Map<String, String>): List<T> {
        if (consulta["withPagination"] != "true") return lista
        val porPagina = consulta["perPage"]?.toIntOrNull() ?: 10
        val pagina = consulta["page"]?.toIntOrNull() ?: 1
        return lista.drop((pagina - 1) * porPagina).take(porPagina)
    }

    // ----------------------- Follow-ups e anexos

    private fun urlDeUpload(empresa: Empresa, usuario: UsuarioDados, consulta: Map<String, String>, raiz: String): Resposta {
        val ticket = consulta["ticketId"]?.toIntOrNull()?.let { ticketVisivel(empresa, usuario, it) }
            ?: return Resposta(404, erro("Ticket not found"))
        val chave = "t${ticket.id}-${UUID.randomUUID()}"
        val arquivo = Arquivo(UUID.randomUUID().toString())
        empresa.arquivos[chave] = arquivo
        return Resposta(200, JsonObject().apply { addProperty("url", "$raiz/arquivos/$chave?assinatura=${arquivo.assinatura}") })
    }

    private fun arquivo(empresa: Empresa, metodo: String, chave: String, consulta: Map<String, String>, corpo: ByteArray, tipo: String?): Resposta {
        val arquivo = empresa.arquivos[chave] ?: return Resposta(404, erro("No such file"))
        if (consulta["assinatura"] != arquivo.assinatura) return Resposta(403, erro("Bad signature"))
        return when (metodo) {
            "PUT" -> {
                arquivo.bytes = corpo
                arquivo.tipo = tipo ?: "application/octet-stream"
                Resposta(200, ByteArray(0))
            }
            "GET" -> arquivo.bytes?.let { Resposta(200, it, arquivo.tipo!!) } ?: Resposta(404, erro("Not uploaded"))
            else -> Resposta(405, erro("Method not allowed"))
        }
    }

    private fun criarFollowUp(empresa: Empresa, usuario: UsuarioDados, corpo: JsonObject, raiz: String): Resposta {
        val ticket = corpo.objeto("ticket")?.get("id")?.takeUnless { it.isJsonNull }?.asInt?.let { ticketVisivel(empresa, usuario, it) }
            ?: return Resposta(404, erro("Ticket not found"))
        val anexo = corpo.texto("anexo")
        val chave = anexo?.substringAfter("/arquivos/", "")
        if (!anexo.isNullOrBlank() && empresa.arquivos[chave]?.bytes == null) return Resposta(400, erro("Attachment not uploaded"))
        val followUp = FollowUpDados(
            id = (empresa.tickets.flatMap { it.followUps }.maxOfOrNull { it.id } ?: 0) + 1,
            descricao = corpo.texto("descricao"),
            createdAt = agora(),
            user = usuario.id,
            nomeAnexo = if (anexo.isNullOrBlank()) null else corpo.texto("nomeAnexo"),
            arquivo = if (anexo.isNullOrBlank()) null else chave
        )
        ticket.followUps.add(followUp)
        return Resposta(200, followUpJson(empresa, followUp, raiz))
    }

    // ----------------------- JSON

    private fun usuarioJson(usuario: UsuarioDados) = JsonObject().apply {
        addProperty("id", usuario.id)
        addProperty("name", usuario.name)
        addProperty("email", usuario.email)
        add("perfil", usuario.perfil)
        add("pessoa", usuario.pessoa)
    }

    private fun usuarioJson(empresa: Empresa, id: Int?): JsonElement =
        empresa.usuarios.find { it.id == id }?.let { usuarioJson(it) } ?: JsonNull.INSTANCE

    private fun ticketJson(empresa: Empresa, ticket: TicketDados, raiz: String) = JsonObject().apply {
        addProperty("id", ticket.id)
        addProperty("codigo", ticket.codigo)
        addProperty("titulo", ticket.titulo)
        addProperty("corpo", ticket.corpo)
        addProperty("urgencia", ticket.urgencia)
        addProperty("vencimento", ticket.vencimento)
        addProperty("status", ticket.status)
        addProperty("createdAt", ticket.createdAt)
        add("usuarioRequerente", usuarioJson(empresa, ticket.requerente))
        add("usuarioAtribuido", usuarioJson(empresa, ticket.atribuido))
        add("followUps", JsonArray().apply { ticket.followUps.forEach { add(followUpJson(empresa, it, raiz)) } })
        add("historicosAlteracao", JsonArray().apply {
            ticket.historicosAlteracao.forEach { alteracao ->
                add(JsonObject().apply {
                    addProperty("id", alteracao.id)
                    addProperty("campoAlteracao", alteracao.campoAlteracao)
                    addProperty("valorAnterior", alteracao.valorAnterior)
                    addProperty("valorNovo", alteracao.valorNovo)
                    addProperty("createdAt", alteracao.createdAt)
                    add("usuario", usuarioJson(empresa, alteracao.usuario))
                })
            }
        })
    }

    private fun followUpJson(empresa: Empresa, followUp: FollowUpDados, raiz: String) = JsonObject().apply {
        addProperty("id", followUp.id)
        addProperty("descricao", followUp.descricao)
        addProperty("createdAt", followUp.createdAt)
        add("user", usuarioJson(empresa, followUp.user))
        followUp.arquivo?.let { chave ->
            addProperty("nomeAnexo", followUp.nomeAnexo)
            addProperty("anexo", "$raiz/arquivos/$chave")
            addProperty("awsPresignedGetUrl", "$raiz/arquivos/$chave?assinatura=${empresa.arquivos[chave]?.assinatura}")
        }
    }

    private fun json(corpo: ByteArray): JsonObject =
        JsonParser().parse(String(corpo, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun JsonObject.texto(campo: String) = get(campo)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.objeto(campo: String) = get(campo)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun erro(mensagem: String) = JsonObject().apply { addProperty("error", mensagem) }

    private fun agora() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun parametros(consulta: String?): Map<String, String> =
        consulta.orEmpty().split("&").filter { it.isNotEmpty() }.associate { par ->
            val valor = par.substringAfter("=", "")
            par.substringBefore("=") to (runCatching { URLDecoder.decode(valor, "UTF-8") }.getOrNull() ?: valor)
        }
}
