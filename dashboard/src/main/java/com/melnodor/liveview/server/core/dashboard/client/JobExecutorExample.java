package com.melnodor.liveview.server.core.dashboard.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.launcher.Launcher;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs one job through the JobExecutor: starts the application in process as the host does, logs
 * in, and runs the job named by the first argument with the name=value parameters that follow (a
 * value "@path" passes that file). JSON output is printed (as text with
 * -Dliveview.example.output=text/plain); octet-stream output (a zip) is written to a file of its
 * name in the working directory. The user is liveview.example.user with
 * liveview.example.password, by default the first of liveview.users.
 */
public class JobExecutorExample {

    public static void main(String[] args) throws Exception {
        String[] firstUser = Util.getSystemProperty("liveview.users", "").split(",")[0].split(":", 2);
        String user = Util.getSystemProperty("liveview.example.user", firstUser[0]);
        String password = Util.getSystemProperty("liveview.example.password", firstUser.length > 1 ? firstUser[1] : "");
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] parameter = args[i].split("=", 2);
            parameters.put(parameter[0], parameter[1].startsWith("@") ? new File(parameter[1].substring(1)) : parameter[1]);
        }

        try (AnnotationConfigApplicationContext context = Launcher.startApplication()) {
            if (!user.isEmpty()) {
                SecurityUtils.getSubject().login(new UsernamePasswordToken(user, password));
            }
            JobExecutor executor = context.getBean(JobExecutor.class);
            JobOutput output = executor.execute_sync(parameters, args[0], JobOutput.class);
            if (output == null) {
                System.out.println(args[0] + " done");
                return;
            }
            try {
                Object entity = output.getEntity(MediaType.valueOf(Util.getSystemProperty("liveview.example.output", MediaType.APPLICATION_JSON)));
                System.out.println(entity instanceof InputStream ? new String(((InputStream) entity).readAllBytes())
                        : entity instanceof String ? entity : new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(entity));
            } catch (IllegalArgumentException e) {
                try (InputStream in = (InputStream) output.getEntity(MediaType.APPLICATION_OCTET_STREAM_TYPE)) {
                    Files.copy(in, Paths.get(output.getName()), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("wrote " + output.getName());
            }
        }
    }
}
