(function(version, config) {
    config.max = 100;
    return config;
})
