// Stand-in for the app's API server, which is not in this repository (contract: api.md). A small
// HTTP server on 127.0.0.1 that keeps all data in memory (companies, users, teachers, classes,
// students, photos, lessons, open months, payments); every answer is computed from what the app
// sent before. Only the plan catalogue and the video-tutorial list are its own fixed data.
//
// The app requests absolute URLs like http://api-server.example/api/Usuario/login; with
// http.proxyHost=127.0.0.1 and http.proxyPort=port() they arrive here and are routed on their
// path, case-insensitively. GET parameters come from the query string, POST bodies are JSON.
//
// Use: ApiServer api = ApiServer.start(0); ... api.port() ... api.stop();
// There is no mail server: recuperarSenha and FaleConosco put their mail in `outbox`, one
// JSONObject {to, subject, text} per message; for recuperarSenha `to` is the user's e-mail and
// the new password is the last word of `text`.
// main(args) starts it on args[0] (default 8089) and keeps running.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ApiServer implements HttpHandler {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // Plans 1-5: nome, valor, valor_promocao, valor_por_aluno, maxAlunos
    private static final Object[][] PLANOS = {
            {"Cut", "49,90", "59,90", "1,66", 30},
            {"Fit", "79,90", "99,90", "1,33", 60},
            {"Muscle", "109,90", "139,90", "1,10", 100},
            {"Pump", "149,90", "189,90", "0,75", 200},
            {"Premium", "199,90", "249,90", "0,40", 500}};

    // Video tutorials: titulo, descricao, url
    private static final String[][] TUTORIAIS = {
            {"Primeiros passos", "Cadastre professores, aulas e o primeiro aluno", "http://videos.example/tutorial/primeiros-passos"},
            {"Cadastro de alunos", "Dados, foto, aulas, questionário e assinatura", "http://videos.example/tutorial/alunos"},
            {"Mensalidades", "Abrir o mês e registrar pagamentos e ausências", "http://videos.example/tutorial/mensalidades"}};

    // Keys of a student's POST body and the keys the GET answers with
    private static final String[][] CAMPOS = {
            {"Nome", "nome"}, {"RG", "rg"}, {"Profissao", "profissao"}, {"Endereco", "endereco"},
            {"Cep", "cep"}, {"Cidade", "cidade"}, {"UF", "uf"}, {"Telefone", "telefone"},
            {"Celular", "celular"}, {"DataNascimento", "dataNascimento"}, {"dataAtestado", "dataAtestado"},
            {"Convenio", "convenio"}, {"Medico", "medico"}, {"avisarNome", "avisarNome"},
            {"avisarTelefone", "avisarTelefone"}, {"DiasPorSemana", "diasPorSemana"},
            {"DiaVencimento", "diaVencimento"}, {"Altura", "altura"}, {"Valor", "valor"}, {"Peso", "peso"},
            {"ProblemaCardiaco", "problemaCardiaco"}, {"questao1", "questao1"}, {"questao2", "questao2"},
            {"questao3", "questao3"}, {"questao4", "questao4"}, {"questao5", "questao5"},
            {"questao6", "questao6"}, {"questao7", "questao7"}, {"Atestado", "atestado"},
            {"Dom", "dom"}, {"Seg", "seg"}, {"Ter", "ter"}, {"Qua", "qua"}, {"Qui", "qui"},
            {"Sex", "sex"}, {"Sab", "sab"}, {"assinaturaImagem", "assinaturaImagem"}};

    private static final List<String> INTEIROS = Arrays.asList("diasPorSemana", "diaVencimento",
            "questao1", "questao2", "questao3", "questao4", "questao5", "questao6", "questao7",
            "atestado", "dom", "seg", "ter", "qua", "qui", "sex", "sab");

    static class Reg { int id, idEmpresa; }
    static class Empresa extends Reg { String nome, email, telefone, dataCadastro; int idPlano, atuAluno, atuMes, atuPag; LocalDate vencimento; }
    static class Usuario extends Reg { String nome, usuario, senha; int admin, digito; }
    static class Item extends Reg { String nome; }
    static class Aluno extends Reg { JSONObject d = new JSONObject(); int idFoto, atuAluno; }
    static class Foto extends Reg { String foto; }
    static class AlunoAula extends Reg { int idAluno, idAula, idProfessor; }
    static class Mes extends Reg { int mes, ano; }
    static class Pagamento extends Reg { int idMes, idAluno, pago, ausente; String nome, valor, dataPagamento; LocalDate vencimento; }

    /** Mail the real server would send: {to, subject, text}, oldest first. */
    public final List<JSONObject> outbox = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** The id sent by the latest Facebook login. */
    public volatile String idFacebook;

    private HttpServer server;
    private final Map<List<?>, Integer> seqs = new IdentityHashMap<>();
    private final Random random = new Random();
    private final List<Empresa> empresas = new ArrayList<>();
    private final List<Usuario> usuarios = new ArrayList<>();
    private final List<Item> professores = new ArrayList<>();
    private final List<Item> aulas = new ArrayList<>();
    private final List<Aluno> alunos = new ArrayList<>();
    private final List<Foto> fotos = new ArrayList<>();
    private final List<AlunoAula> alunoAulas = new ArrayList<>();
    private final List<Mes> meses = new ArrayList<>();
    private final List<Pagamento> pagamentos = new ArrayList<>();

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        api.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api.server.createContext("/", api);
        api.server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("ApiServer listening on http://127.0.0.1:" + api.port()
                + " (use it as the HTTP proxy for http://api-server.example)");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int code = 200;
        String resposta;
        try {
            JSONObject p = parametros(ler(ex.getRequestBody()), ex.getRequestURI().getRawQuery());
            Object r = rota(path, p);
            if (r == null) {
                code = 404;
                resposta = "not found: " + path;
            } else {
                resposta = r.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            resposta = String.valueOf(e);
        }
        byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
        String tipo = resposta.startsWith("[") || resposta.startsWith("{") || resposta.startsWith("\"")
                ? "application/json" : "text/plain";
        ex.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private Object rota(String path, JSONObject p) throws JSONException {
        int ide = num(p, "id_empresa");
        Empresa e = empresa(ide);
        JSONArray a = new JSONArray();
        switch (path) {
            // ---- Accounts
            case "/api/usuario/login": {
                Usuario u = usuarioPorEmail(txt(p, "usuario"));
                if (u == null || !u.senha.equals(txt(p, "senha"))) return arr("erro");
                return login(u);
            }
            case "/api/usuario/loginfacebook": {
                idFacebook = txt(p, "id");
                Usuario u = usuarioPorEmail(txt(p, "email"));
                if (u == null) u = novaEmpresa(txt(p, "nome_empresa"), txt(p, "nome"), txt(p, "email"), "", novaSenha());
                return login(u);
            }
            case "/api/empresa/post": {
                if (ide == 0) {
                    if (usuarioPorEmail(txt(p, "email")) != null) return arr("erro");
                    return login(novaEmpresa(txt(p, "nome"), txt(p, "nome"), txt(p, "email"), txt(p, "telefone"), txt(p, "senha")));
                }
                if (e.id == 0) return arr("Empresa não encontrada");
                e.nome = txt(p, "nome");
                e.telefone = txt(p, "telefone");
                Usuario u = acha(usuarios, ide, num(p, "id_usuario"));
                if (u != null && !txt(p, "senha").isEmpty()) u.senha = txt(p, "senha");
                return arr("ok");
            }
            case "/api/empresa/get":
                if (e.id != 0) a.put(obj("nome", e.nome, "email", e.email, "telefone", e.telefone));
                return a;
            case "/api/usuario/usuariopost": {
                Usuario outro = usuarioPorEmail(txt(p, "usuario"));
                if (num(p, "id_usuario") == 0) {
                    if (outro != null) return arr("erro");
                    novoUsuario(ide, txt(p, "nome"), txt(p, "usuario"), txt(p, "senha"), 0);
                    return arr("ok");
                }
                Usuario u = acha(usuarios, ide, num(p, "id_usuario"));
                if (u == null) return arr("Usuário não encontrado");
                if (outro != null && outro != u) return arr("erro");
                u.nome = txt(p, "nome");
                if (!txt(p, "usuario").isEmpty()) u.usuario = txt(p, "usuario");
                if (!txt(p, "senha").isEmpty()) u.senha = txt(p, "senha");
                return arr("ok");
            }
            case "/api/usuario/selectusuarios":
                for (Usuario u : usuarios) {
                    if (u.idEmpresa == ide) a.put(obj("id_usuario", u.id, "nome", u.nome, "usuario", u.usuario));
                }
                return a;
            case "/api/usuario/usuariodelete": {
                Usuario u = acha(usuarios, ide, num(p, "id_usuario"));
                if (u == null || u.admin == 1) return arr("erro");
                usuarios.remove(u);
                return arr("ok");
            }
            case "/api/faleconosco/enviaemail":
                outbox.add(obj("to", "contato@api-server.example", "subject", txt(p, "assunto"),
                        "text", "De: " + txt(p, "nome") + " <" + txt(p, "email") + ">, empresa " + ide
                                + ", usuário " + txt(p, "id_usuario") + "\n\n" + txt(p, "msg")));
                return arr("1");
            case "/api/usuario/recuperarsenha": {
                Usuario u = usuarioPorEmail(txt(p, "usuario"));
                if (u == null) return arr("erro");
                u.senha = novaSenha();
                outbox.add(obj("to", u.usuario, "subject", "Nova senha",
                        "text", "Olá " + u.nome + ", sua nova senha é: " + u.senha));
                return arr("ok");
            }
            case "/api/usuario/alterarsenha": {
                Usuario u = acha(usuarios, ide, num(p, "id_usuario"));
                if (u == null) return arr("erro");
                u.senha = txt(p, "senha");
                return arr("ok");
            }

            // ---- Photos
            case "/api/foto/getnovo":
                for (Foto f : fotos) {
                    if (f.idEmpresa == ide && f.id > num(p, "ultimoID")) a.put(obj("id_foto", f.id, "foto", f.foto));
                }
                return a;

            // ---- Teachers and classes
            case "/api/professor/select":
                return lista(professores, ide, 0, "id_professor", "nome");
            case "/api/professor/post":
                return salvaItem(professores, ide, num(p, "id_professor"), txt(p, "nome"));
            case "/api/professor/professordelete":
                professores.remove(acha(professores, ide, num(p, "id_professor")));
                return arr("ok");
            case "/api/aula/get":
                return lista(aulas, ide, num(p, "id_aula"), "id_aula", "aula");
            case "/api/aula/post":
                return salvaItem(aulas, ide, num(p, "id_aula"), txt(p, "aula"));
            case "/api/aula/auladelete":
                aulas.remove(acha(aulas, ide, num(p, "id_aula")));
                return arr("ok");

            // ---- Students
            case "/api/aluno/selecttablealuno":
                for (Aluno al : alunos) {
                    if (al.idEmpresa != ide) continue;
                    a.put(obj("id_aluno", al.id, "nome", al.d.getString("nome"), "ativo", al.d.getInt("ativo"),
                            "atestado", al.d.getInt("atestado"),
                            "assinou", al.d.getString("assinaturaImagem").isEmpty() ? 0 : 1,
                            "id_foto", al.idFoto, "id_atuAluno", al.atuAluno));
                }
                return a;
            case "/api/atualizaaluno/get":
                return obj("id_atuAluno", e.atuAluno);
            case "/api/aluno/alunoupdate": {
                Aluno al = acha(alunos, ide, num(p, "id_aluno"));
                if (al == null) return arr("erro");
                if (num(p, "modo") == 1) {
                    alunos.remove(al);
                    for (Iterator<AlunoAula> it = alunoAulas.iterator(); it.hasNext(); ) {
                        AlunoAula l = it.next();
                        if (l.idEmpresa == ide && l.idAluno == al.id) it.remove();
                    }
                } else {
                    al.d.put("ativo", al.d.getInt("ativo") == 1 ? 0 : 1);
                }
                mudou(ide, al.id);
                return arr("ok");
            }
            case "/api/alunonovo/get":
            case "/api/aluno/get": {
                Aluno al = acha(alunos, ide, num(p, "id_aluno"));
                if (al == null) return a;
                JSONObject o = new JSONObject(al.d.toString());
                int vencido = 0;
                LocalDate venc = data(al.d.getString("dataAtestado"));
                if (al.d.getInt("atestado") == 1 && venc != null && venc.isBefore(LocalDate.now())) vencido = 1;
                o.put("vencido", vencido);
                o.put("id_foto", al.idFoto);
                return a.put(o);
            }
            case "/api/alunonovo/post": {
                int[] r = salvaAluno(p);
                return r == null ? arr("erro") : arr("ok", r[0], r[1]);
            }
            case "/api/aluno/post": {
                int[] r = salvaAluno(p);
                return r == null ? arr("erro") : arr("ok", r[0]);
            }
            case "/api/alunonovo/questionario": {
                Aluno al = acha(alunos, ide, num(p, "id_aluno"));
                if (al == null) return arr("erro");
                aplica(al, p);
                mudou(ide, al.id);
                return arr("ok");
            }
            case "/api/alunoaula/get": {
                int ida = num(p, "id_aluno"), tmp = num(p, "id_alunoTemp");
                for (AlunoAula l : alunoAulas) {
                    if (l.idEmpresa == ide && ((ida != 0 && l.idAluno == ida) || (tmp != 0 && l.idAluno == tmp))) {
                        a.put(obj("id_AlunoAulaProfessor", l.id, "aula", nome(aulas, ide, l.idAula),
                                "professor", nome(professores, ide, l.idProfessor)));
                    }
                }
                return a;
            }
            case "/api/alunoaula/post": {
                AlunoAula l = novo(alunoAulas, new AlunoAula(), ide);
                l.idAluno = num(p, "id_aluno");
                l.idAula = num(p, "id_aula");
                l.idProfessor = num(p, "id_professor");
                mudou(ide, l.idAluno);
                return arr("ok");
            }
            case "/api/alunoaula/auladelete": {
                AlunoAula l = acha(alunoAulas, ide, num(p, "id_aluno_aula_professor"));
                if (l != null) {
                    alunoAulas.remove(l);
                    mudou(ide, l.idAluno);
                }
                return arr("ok");
            }

            // ---- Monthly fees
            case "/api/atualizameses/get":
                return obj("id_atuMes", e.atuMes, "id_atuPag", e.atuPag);
            case "/api/atualizapag/get":
                return obj("id_atuPag", e.atuPag);
            case "/api/mesdetalhado/get":
                for (Mes m : meses) {
                    if (m.idEmpresa != ide) continue;
                    int total = 0, vencidos = 0, pendentes = 0, pagos = 0, ausentes = 0;
                    for (Pagamento pg : pagamentos) {
                        if (pg.idEmpresa != ide || pg.idMes != m.id) continue;
                        total++;
                        if (pg.pago == 1) pagos++;
                        else if (pg.ausente == 1) ausentes++;
                        else if (dias(pg) > 0) vencidos++;
                        else pendentes++;
                    }
                    a.put(obj("id_mesAberto", m.id, "mes", m.mes, "ano", m.ano, "qtd_alunos", total,
                            "qtd_vencidos", vencidos, "qtd_pendentes", pendentes, "qtd_pagos", pagos,
                            "qtd_ausentes", ausentes, "id_atuPag", e.atuPag, "id_atuMes", e.atuMes));
                }
                return a;
            case "/api/mesesabertos/post": {
                int mes = num(p, "mes"), ano = num(p, "ano");
                if (mes < 1 || mes > 12 || ano < 1) return "Mês inválido";
                for (Mes m : meses) {
                    if (m.idEmpresa == ide && m.mes == mes && m.ano == ano) return arr(m.id);
                }
                Mes m = novo(meses, new Mes(), ide);
                m.mes = mes;
                m.ano = ano;
                for (Aluno al : alunos) {
                    if (al.idEmpresa != ide || al.d.getInt("ativo") != 1) continue;
                    Pagamento pg = novo(pagamentos, new Pagamento(), ide);
                    pg.idMes = m.id;
                    pg.idAluno = al.id;
                    pg.nome = al.d.getString("nome");
                    pg.valor = al.d.getString("valor");
                    pg.dataPagamento = "";
                    pg.vencimento = LocalDate.of(ano, mes, Math.min(Math.max(al.d.getInt("diaVencimento"), 1), 28));
                }
                e.atuMes++;
                return arr(m.id);
            }
            case "/api/mesesabertos/cancelames": {
                Mes m = acha(meses, ide, num(p, "id_mesAberto"));
                if (m == null) return "Mês não encontrado";
                meses.remove(m);
                for (Iterator<Pagamento> it = pagamentos.iterator(); it.hasNext(); ) {
                    if (it.next().idMes == m.id) it.remove();
                }
                e.atuMes++;
                return arr(99);
            }
            case "/api/pagamento/get":
                for (Pagamento pg : pagamentos) {
                    if (pg.idEmpresa != ide || pg.idMes != num(p, "id_mesAberto")) continue;
                    Aluno al = acha(alunos, ide, pg.idAluno);
                    int dias = dias(pg);
                    a.put(obj("id_pagamento", pg.id, "nome", al != null ? al.d.getString("nome") : pg.nome,
                            "id_foto", al != null ? al.idFoto : 0, "valor", pg.valor,
                            "dataVencimento", pg.vencimento.format(DATA), "dataPagamento", pg.dataPagamento,
                            "pago", pg.pago, "ausente", pg.ausente, "dias", dias,
                            "status", dias > 0 ? "vencido" : "pendente"));
                }
                return a;
            case "/api/pagamento/post": {
                Pagamento pg = acha(pagamentos, ide, num(p, "id_pagamento"));
                if (pg == null) return "Pagamento não encontrado";
                pg.pago = num(p, "pago");
                pg.ausente = num(p, "ausente");
                pg.dataPagamento = pg.pago == 1 ? LocalDate.now().format(DATA) : "";
                e.atuPag++;
                return "\"ok\"";
            }

            // ---- Plans
            case "/api/planos/get":
                for (int i = 0; i < PLANOS.length; i++) {
                    Object[] pl = PLANOS[i];
                    a.put(obj("id_plano", i + 1, "nome", pl[0], "valor", pl[1], "valor_promocao", pl[2],
                            "valor_por_aluno", pl[3], "maxAlunos", pl[4]));
                }
                return a;
            case "/api/planos/getplano": {
                if (e.id == 0) return a;
                Object[] pl = e.idPlano == 0 ? new Object[]{"Plano Experimental", "0,00", "0,00", "0,00", 0} : PLANOS[e.idPlano - 1];
                return a.put(obj("id_plano", e.idPlano, "nome", pl[0], "valor", pl[1], "maxAlunos", pl[4],
                        "vencimento", e.vencimento.format(DATA),
                        "dias_expira", (int) ChronoUnit.DAYS.between(LocalDate.now(), e.vencimento)));
            }
            case "/api/planos/trocarplano": {
                int id = num(p, "id_plano");
                if (e.id == 0 || id < 1 || id > PLANOS.length) return arr("erro");
                e.idPlano = id;
                return arr("ok");
            }

            // ---- Video tutorials
            case "/api/tutorial/selecttutorial":
                for (String[] t : TUTORIAIS) a.put(obj("titulo", t[0], "descricao", t[1], "foto", "", "url", t[2]));
                return a;
        }
        return null;
    }

    // ---- Accounts

    private Usuario novaEmpresa(String nomeEmpresa, String nome, String email, String telefone, String senha) {
        Empresa e = novo(empresas, new Empresa(), 0);
        e.idEmpresa = e.id;
        e.nome = nomeEmpresa;
        e.email = email;
        e.telefone = telefone;
        e.dataCadastro = LocalDate.now().format(DATA);
        e.vencimento = LocalDate.now().plusMonths(1);
        return novoUsuario(e.id, nome, email, senha, 1);
    }

    private Usuario novoUsuario(int ide, String nome, String email, String senha, int admin) {
        Usuario u = novo(usuarios, new Usuario(), ide);
        u.nome = nome;
        u.usuario = email;
        u.senha = senha;
        u.admin = admin;
        u.digito = u.id % 9 + 1;
        return u;
    }

    private JSONArray login(Usuario u) {
        Empresa e = empresa(u.idEmpresa);
        int primeiraVez = 1;
        for (Aluno al : alunos) {
            if (al.idEmpresa == e.id) primeiraVez = 0;
        }
        return arr("ok", u.id, e.id, e.dataCadastro, u.usuario, u.admin, 0, 0, 0, u.digito, e.nome, u.nome, primeiraVez);
    }

    private Usuario usuarioPorEmail(String email) {
        for (Usuario u : usuarios) {
            if (!email.trim().isEmpty() && u.usuario.trim().equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private String novaSenha() {
        String letras = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(letras.charAt(random.nextInt(letras.length())));
        return sb.toString();
    }

    /** The company, or an unsaved empty one (id 0) when there is none. */
    private Empresa empresa(int id) {
        for (Empresa e : empresas) {
            if (e.id == id) return e;
        }
        return new Empresa();
    }

    // ---- Teachers and classes

    private JSONArray lista(List<Item> itens, int ide, int id, String chaveId, String chaveNome) throws JSONException {
        JSONArray a = new JSONArray();
        for (Item i : itens) {
            if (i.idEmpresa == ide && (id == 0 || i.id == id)) a.put(obj(chaveId, i.id, chaveNome, i.nome));
        }
        return a;
    }

    private JSONArray salvaItem(List<Item> itens, int ide, int id, String nome) {
        Item i = id == 0 ? null : acha(itens, ide, id);
        if (i == null) {
            if (id != 0) return arr("Registro não encontrado");
            i = novo(itens, new Item(), ide);
        }
        i.nome = nome;
        return arr("ok");
    }

    private String nome(List<Item> itens, int ide, int id) {
        Item i = acha(itens, ide, id);
        return i == null ? "" : i.nome;
    }

    // ---- Students

    /** Saves a student from an alunoNovo/aluno post: {new photo id or 0, student id}, or null for an unknown id. */
    private int[] salvaAluno(JSONObject p) throws JSONException {
        int ide = num(p, "id_empresa");
        Aluno al;
        if (num(p, "id_aluno") == 0) {
            al = novo(alunos, new Aluno(), ide);
            for (String[] c : CAMPOS) al.d.put(c[1], INTEIROS.contains(c[1]) ? (Object) 0 : "");
            al.d.put("diaVencimento", 1);
            al.d.put("ativo", 1);
            al.d.put("dataCadastro", LocalDate.now().format(DATA));
        } else {
            al = acha(alunos, ide, num(p, "id_aluno"));
            if (al == null) return null;
        }
        aplica(al, p);
        int idFoto = 0;
        if (!txt(p, "alunoImagem").isEmpty()) {
            Foto f = novo(fotos, new Foto(), ide);
            f.foto = txt(p, "alunoImagem");
            al.idFoto = idFoto = f.id;
        }
        int tmp = num(p, "id_alunoTemp");
        for (AlunoAula l : alunoAulas) {
            if (tmp != 0 && l.idEmpresa == ide && l.idAluno == tmp) l.idAluno = al.id;
        }
        mudou(ide, al.id);
        return new int[]{idFoto, al.id};
    }

    /** Copies the student fields present in the body. */
    private void aplica(Aluno al, JSONObject p) throws JSONException {
        for (String[] c : CAMPOS) {
            if (p.has(c[0])) al.d.put(c[1], INTEIROS.contains(c[1]) ? (Object) num(p, c[0]) : txt(p, c[0]));
        }
    }

    /** Raises the company's student counter and marks the student (if any) with it. */
    private void mudou(int ide, int idAluno) {
        Empresa e = empresa(ide);
        e.atuAluno++;
        Aluno al = acha(alunos, ide, idAluno);
        if (al != null) al.atuAluno = e.atuAluno;
    }

    // ---- Monthly fees

    /** Today minus the due date, in days. */
    private static int dias(Pagamento pg) {
        return (int) ChronoUnit.DAYS.between(pg.vencimento, LocalDate.now());
    }

    // ---- Helpers

    /** Adds a record to the list with the list's next id (ids are never reused). */
    private <T extends Reg> T novo(List<T> lista, T r, int ide) {
        Integer ultimo = seqs.get(lista);
        r.id = ultimo == null ? 1 : ultimo + 1;
        r.idEmpresa = ide;
        seqs.put(lista, r.id);
        lista.add(r);
        return r;
    }

    private static <T extends Reg> T acha(List<T> lista, int ide, int id) {
        for (T r : lista) {
            if (r.id == id && r.idEmpresa == ide) return r;
        }
        return null;
    }

    private static LocalDate data(String s) {
        try {
            return LocalDate.parse(s.trim(), DATA);
        } catch (Exception e) {
            return null;
        }
    }

    /** An int from an int or a digit string; 0 when missing or not a number. */
    private static int num(JSONObject p, String k) {
        Object v = p.opt(k);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String txt(JSONObject p, String k) {
        Object v = p.opt(k);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    private static JSONArray arr(Object... valores) {
        JSONArray a = new JSONArray();
        for (Object v : valores) a.put(v);
        return a;
    }

    private static JSONObject obj(Object... chavesValores) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < chavesValores.length; i += 2) o.put((String) chavesValores[i], chavesValores[i + 1]);
        return o;
    }

    /** The JSON body (an object, or the first object of an array) plus the query parameters. */
    private static JSONObject parametros(String corpo, String query) throws Exception {
        corpo = corpo.trim();
        JSONObject p = new JSONObject();
        if (corpo.startsWith("{")) {
            p = new JSONObject(corpo);
        } else if (corpo.startsWith("[")) {
            JSONArray a = new JSONArray(corpo);
            if (a.length() > 0) p = a.getJSONObject(0);
        }
        if (query != null) {
            for (String par : query.split("&")) {
                if (par.isEmpty()) continue;
                int i = par.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8");
                if (!p.has(k)) p.put(k, v);
            }
        }
        return p;
    }

    private static String ler(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
