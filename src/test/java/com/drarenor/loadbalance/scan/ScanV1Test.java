package com.drarenor.loadbalance.scan;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.loadbalance.scan.candidate.ControllerApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWEAIApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWRestfulApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWStandardApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.CommonApiMetadata;
import com.drarenor.loadbalance.scan.metadata.EAIMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

class ScanV1Test {

    private static Set<ApiMetadata> scan(List<DWTargetResource> resources) throws Exception {
        return new DWCommonScanner(null, Arrays.asList(new ControllerApiCandidate(new ServerProperties()),
                new DWEAIApiCandidate(), new DWRestfulApiCandidate(), new DWStandardApiCandidate()), null).scan(resources);
    }

    @Test
    void readsApisFromClassFiles() throws Exception {
        Set<ApiMetadata> apis = scan(FixtureResources.classes());

        assertThat(apis).contains(new CommonApiMetadata("/order/list", false), new CommonApiMetadata("/order/save"),
                new CommonApiMetadata("/stock/**"), new EAIMetadata("order.create", false),
                new EAIMetadata("order.created", false), new EAIMetadata("versioned.run", true),
                new CommonApiMetadata("/restful/service/fixture/Order/list"),
                new CommonApiMetadata("/restful/service/fixture/order/List"),
                new CommonApiMetadata("/restful/service/fixture/IOrderService/createOrder"),
                new CommonApiMetadata("/restful/standard/fixture/order/list"));
        assertThat(apis.stream().filter(api -> api.getAPIid().equals("versioned.run")).findAny().get().getVersionAble())
                .isTrue();
        assertThat(apis).doesNotContain(new CommonApiMetadata("/stock/count"));
    }

    @Test
    void readsApisFromAJar(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("module.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Resource resource : FixtureResources.classes().get(0).getResources()) {
                out.putNextEntry(new JarEntry("fixture/api/" + resource.getFilename()));
                out.write(Files.readAllBytes(resource.getFile().toPath()));
            }
        }

        Set<ApiMetadata> apis = scan(Collections.singletonList(
                new DWTargetResource("fixture", Collections.singletonList(new FileSystemResource(jar)))));

        assertThat(apis).contains(new EAIMetadata("order.create", false), new CommonApiMetadata("/order/list"),
                new CommonApiMetadata("/restful/standard/fixture/order/list"));
    }
}
